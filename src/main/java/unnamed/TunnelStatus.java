/*
 * An immutable snapshot of the tunnel as published to the Dart side, with boxed fields so each can
 * be null. The second constructor takes a bit mask and nulls each argument whose bit is set before
 * calling the first; e.g. defaults 32 | 64 keeps everything but pingMs and primaryDns.
 */
package unnamed;

/** The tunnel's state as the Dart side sees it. */
public final class TunnelStatus {
    public final TunnelPhase phase;
    public final Long startedAt, expiresAt;
    public final StopReason reason;
    public final Boolean hasSecondary;
    public final Long pingMs;
    public final String primaryDns, secondaryDns;

    public TunnelStatus(TunnelPhase phase, Long startedAt, Long expiresAt, StopReason reason, Boolean hasSecondary, Long pingMs, String primaryDns, String secondaryDns) {
        this.phase = phase;
        this.startedAt = startedAt;
        this.expiresAt = expiresAt;
        this.reason = reason;
        this.hasSecondary = hasSecondary;
        this.pingMs = pingMs;
        this.primaryDns = primaryDns;
        this.secondaryDns = secondaryDns;
    }

    /** Bit i of defaults leaves argument i (from startedAt on) at its default, null, as compiled Kotlin calls it. */
    public TunnelStatus(TunnelPhase phase, Long startedAt, Long expiresAt, StopReason reason, Boolean hasSecondary, Long pingMs, String primaryDns, String secondaryDns, int defaults) {
        // Example: defaults 2 gives startedAt null and passes the rest through; phase has no bit
        // and is always kept.
        this(phase, (defaults & 2) != 0 ? null : startedAt, (defaults & 4) != 0 ? null : expiresAt, (defaults & 8) != 0 ? null : reason, (defaults & 16) != 0 ? null : hasSecondary,
                (defaults & 32) != 0 ? null : pingMs, (defaults & 64) != 0 ? null : primaryDns, (defaults & 128) != 0 ? null : secondaryDns);
    }
}
