package unnamed;

import java.net.DatagramSocket;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** Keeps the session's upstream sockets out of the tunnel, through the service. */
public final class ProtectCallback {
    public final int kind;
    public final NxDnsVpnService service;

    public ProtectCallback(int kind, NxDnsVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    public final boolean protect(DatagramSocket socket) {
        return service.protect(socket);
    }
}
