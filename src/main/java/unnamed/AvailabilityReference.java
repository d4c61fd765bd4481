/*
 * Wraps one NxDnsVpnService so that network-availability changes can be passed around as a plain
 * object; invoke forwards the flag to that receiver.
 */
package unnamed;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** A reference to the service's onNetworkAvailability(boolean). */
public final class AvailabilityReference {
    public final NxDnsVpnService receiver;

    // The other arguments describe the method, as a compiled function reference does; the call
    // needs only the receiver.
    public AvailabilityReference(int arity, NxDnsVpnService receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
        this.receiver = receiver;
    }

    public final void invoke(boolean available) {
        receiver.onNetworkAvailability(available);
    }
}
