/*
 * One Runnable class serves two delayed service jobs chosen by kind: kind 0 retries the tunnel,
 * and any other kind checks the session's expiry and then either stops the tunnel or schedules the
 * check again.
 */
package unnamed;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** Kind 0 is the reconnect, kind 1 the expiry check. */
public final class ServiceRunnable implements Runnable {
    public final NxDnsVpnService service;
    public final int kind;

    public ServiceRunnable(NxDnsVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Without a generation, retryTunnel waits for the gate's earliestRetry.
                service.retryTunnel(null);
                break;
            default:
                TunnelConfig config = service.activeSession;
                // With no active session the check is rescheduled rather than stopping anything.
                if (config != null && config.expiresAt <= System.currentTimeMillis()) {
                    service.stopTunnel(StopReason.EXPIRED);
                } else {
                    service.scheduleExpiryCheck();
                }
        }
    }
}
