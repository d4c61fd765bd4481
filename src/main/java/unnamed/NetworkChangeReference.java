package unnamed;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** A reference to the service's onNetworkChanged(). */
public final class NetworkChangeReference {
    public final NxDnsVpnService receiver;

    // The other arguments describe the method, as a compiled function reference does; the call
    // needs only the receiver.
    public NetworkChangeReference(int arity, NxDnsVpnService receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
        this.receiver = receiver;
    }

    public final void invoke() {
        receiver.onNetworkChanged();
    }
}
