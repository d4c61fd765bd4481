package unnamed;

import android.os.SystemClock;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** One reconnect attempt: probes the upstream on the session's scope, then applies the result on the main thread. */
public final class RetryAction implements Runnable {
    public final NxDnsVpnService service;
    public final TunnelSession session;
    public final long generation;
    public boolean success;

    public RetryAction(NxDnsVpnService service, TunnelSession session, long generation) {
        this.service = service;
        this.session = session;
        this.generation = generation;
    }

    // Blocks until the probe has an answer or gives up.
    public final void probe() {
        success = session.pinger.probe();
        service.handler.post(this);
    }

    @Override
    public final void run() {
        NxDnsVpnService s = this.service;
        RetryGate gate = s.retryState;
        // A result for a replaced session or an older arming is stale.
        if (s.tunnel != session || gate.generation != generation) return;
        if (success) {
            gate.running = false;
            s.tunnelStats.warning = false;
            s.updateNotification();
            return;
        }
        // Still down: try again once the gate allows it.
        long now = SystemClock.elapsedRealtime();
        gate.arm(now);
        s.handler.postDelayed(s.reconnectTask, gate.earliestRetry - now);
    }
}
