/*
 * A self-rescheduling status tick: it copies the current status with only the ping replaced,
 * publishes it through TunnelHub, refreshes the notification and posts itself again.
 */
package unnamed;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** The status tick: every 5 seconds while a tunnel runs, publishes the latest ping and refreshes the notification. */
public final class ServiceTask implements Runnable {
    public final int kind;
    public final NxDnsVpnService service;

    public ServiceTask(int kind, NxDnsVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        TunnelSession tunnel = service.tunnel;
        TunnelStatus s = TunnelHub.state;
        // Returning here skips the repost below, so the chain stops for good once the tunnel is
        // gone or no longer running.
        if (tunnel == null || s.phase != TunnelPhase.RUNNING) return;
        UpstreamStats stats = tunnel.pinger.snapshot();
        // No sample yet means no ping to show.
        Long ping = stats.sampleCount != 0 ? Long.valueOf(stats.latencyMs) : null;
        TunnelHub.setState(new TunnelStatus(s.phase, s.startedAt, s.expiresAt, s.reason, s.hasSecondary, ping, s.primaryDns, s.secondaryDns));
        service.updateNotification();
        service.handler.postDelayed(this, 5000L);
    }
}
