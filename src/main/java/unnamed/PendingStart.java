package unnamed;

/** Settings waiting for the service under a start token; a rejection makes the start stop instead. */
public final class PendingStart {
    public final TunnelConfig config;
    public StopReason rejection;

    public PendingStart(TunnelConfig config) {
        this.config = config;
    }
}
