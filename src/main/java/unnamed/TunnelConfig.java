/*
 * An immutable start configuration holding the DNS servers, probe interval, expiry, probe name,
 * strict flag and display settings.
 */
package unnamed;

import java.net.InetAddress;

/** A validated start request. secondaryDns is null when there is none. */
public final class TunnelConfig {
    public final InetAddress primaryDns, secondaryDns;
    /**
     * intervalMs is the wait between probes; expiresAt is compared with System.currentTimeMillis,
     * so it counts wall-clock epoch milliseconds.
     */
    public final long intervalMs, expiresAt;
    public final String probeName;
    public final boolean strict;
    public final DisplaySettings display;

    public TunnelConfig(InetAddress primaryDns, InetAddress secondaryDns, long intervalMs, long expiresAt, String probeName, boolean strict, DisplaySettings display) {
        this.primaryDns = primaryDns;
        this.secondaryDns = secondaryDns;
        this.intervalMs = intervalMs;
        this.expiresAt = expiresAt;
        this.probeName = probeName;
        this.strict = strict;
        this.display = display;
    }
}
