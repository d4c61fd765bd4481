/*
 * Turns repeated upstream failures into a reconnect. onFailure hops to the main thread, and run
 * reads the consecutive failure count. At three or more, with no retry armed or running, it sets
 * the warning, arms the gate, reports the outage and schedules the reconnect for the gate's
 * earliest retry time.
 */
package unnamed;

import android.os.SystemClock;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** Told by the session of each failed upstream query; arms the retry gate when the upstream is down. */
public final class SessionListener implements Runnable {
    public final int kind;
    public final NxDnsVpnService service;

    public SessionListener(int kind, NxDnsVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    // Called on the session's thread; the decision is made on the main thread.
    public final void onFailure() {
        service.handler.post(this);
    }

    @Override
    public final void run() {
        NxDnsVpnService s = this.service;
        TunnelSession tunnel = s.tunnel;
        RetryGate gate = s.retryState;
        // One report per outage: nothing while a retry is armed or running.
        if (tunnel == null || gate.armed || gate.running) return;
        LatencyStats stats = tunnel.pinger.stats;
        long failures;
        // The count is read under the stats object's lock, because a plain read of a long outside
        // it may tear on some JVMs.
        synchronized (stats) {
            failures = stats.consecutiveFailures;
        }
        // Three failures in a row mean the upstream is down, not that one answer was lost.
        if (failures < 3) return;
        s.tunnelStats.warning = true;
        long now = SystemClock.elapsedRealtime();
        gate.arm(now);
        NxDnsVpnService.reportUpstreamDown(s, tunnel);
        // The delay is measured from the same elapsedRealtime value the gate was armed with; e.g.
        // an earliestRetry 5000 ms after now posts the reconnect 5 s out.
        s.handler.postDelayed(s.reconnectTask, gate.earliestRetry - now);
        s.updateNotification();
    }
}
