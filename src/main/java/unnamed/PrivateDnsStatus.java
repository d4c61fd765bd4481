package unnamed;

/** Private DNS of a network; the default means none is known. */
public final class PrivateDnsStatus {
    public final String serverName;
    public final boolean active;

    public PrivateDnsStatus() {
        this(null, false);
    }

    public PrivateDnsStatus(String serverName, boolean active) {
        this.serverName = serverName;
        this.active = active;
    }
}
