/*
 * A mutable set of fields decoded from the Dart side; the DNS servers arrive as unparsed strings.
 */
package unnamed;

/** The fields of the Dart side's startTunnel call. */
public final class TunnelRequest {
    public String channelName, title, statusTemplate, runningTitle, stopLabel, revokedNotice, expiredNotice, languageTag, primaryDns, secondaryDns, probeName;
    public long intervalMs, expiresAt;
    public boolean strict;
}
