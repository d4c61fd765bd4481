package unnamed;

/** Per-session state shown in the notification. */
public final class TunnelStats {
    // Set while the upstream or the network is down.
    public boolean warning;
}
