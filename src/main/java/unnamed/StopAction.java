/*
 * A Runnable that carries one StopReason and passes it to the service's stopTunnel when run, so a
 * stop can be posted and handled later in order.
 */
package unnamed;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** A stop request queued on the service's action queue. */
public final class StopAction implements Runnable {
    public final int kind;
    public final NxDnsVpnService service;
    public final StopReason reason;

    public StopAction(int kind, NxDnsVpnService service, StopReason reason) {
        this.kind = kind;
        this.service = service;
        this.reason = reason;
    }

    @Override
    public final void run() {
        service.stopTunnel(reason);
    }
}
