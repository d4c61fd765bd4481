package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/**
 * Watches the best non-VPN internet network while a tunnel runs and tells the service of network
 * changes and of losing and regaining a network. The service registers and unregisters callback.
 */
public final class NetworkMonitor {
    public final ConnectivityManager connectivity;
    public final MonitorCallback callback;
    // The service's main-thread handler, so the callbacks touch service state on its thread.
    public final Handler callbackHandler;
    public final NetworkChangeReference onChange;
    public final AvailabilityReference onAvailability;
    public boolean registered;
    // Set by the service on each registration.
    public NetworkTracker tracker;
    // Set on each registration; the first network seen after it is no change.
    public boolean awaitingFirst;

    public NetworkMonitor(NxDnsVpnService service, NetworkChangeReference onChange, AvailabilityReference onAvailability) {
        this.connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.callback = new MonitorCallback(this);
        this.callbackHandler = service.handler;
        this.onChange = onChange;
        this.onAvailability = onAvailability;
    }
}
