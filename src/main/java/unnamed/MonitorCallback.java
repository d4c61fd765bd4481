package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

/** The network callback of a NetworkMonitor; it runs on the monitor's callbackHandler. */
public final class MonitorCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;

    public MonitorCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onAvailable(Network network) {
        NetworkMonitor m = this.monitor;
        NetworkTracker t = m.tracker;
        boolean changed = !network.equals(t.current);
        t.current = network;
        if (m.awaitingFirst) {
            // The network the tunnel started on is no change.
            m.awaitingFirst = false;
            return;
        }
        // A network after a loss makes the upstream reachable again.
        if (t.lost) {
            t.lost = false;
            m.onAvailability.invoke(true);
        }
        if (changed) {
            m.onChange.invoke();
        }
    }

    @Override
    public final void onLost(Network network) {
        NetworkMonitor m = this.monitor;
        NetworkTracker t = m.tracker;
        // Only losing the current network matters; an older one going away changes nothing.
        if (!network.equals(t.current) || t.lost) return;
        t.lost = true;
        m.onAvailability.invoke(false);
    }
}
