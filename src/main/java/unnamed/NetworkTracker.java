package unnamed;

import android.net.Network;

/** The network a NetworkMonitor last saw, and whether it was lost since. */
public final class NetworkTracker {
    public Network current;
    public boolean lost;
}
