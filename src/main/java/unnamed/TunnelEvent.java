/*
 * An immutable event record; TunnelHub.setState builds the state kind with stats and generation
 * both null.
 */
package unnamed;

/** An event for the Dart side: "state", or "upstreamDown" with stats and the retry generation. */
public final class TunnelEvent {
    public final String type;
    public final TunnelStatus status;
    public final StatsSnapshot stats;
    public final Long generation;

    public TunnelEvent(String type, TunnelStatus status, StatsSnapshot stats, Long generation) {
        this.type = type;
        this.status = status;
        this.stats = stats;
        this.generation = generation;
    }
}
