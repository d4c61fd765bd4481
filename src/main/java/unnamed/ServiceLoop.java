/*
 * Repeats the tunnel probe on a timer for as long as a session is configured and its launching
 * scope stays active. invoke binds a fresh copy to the scope and runs it. Each later resume lands
 * back in invokeSuspend, fires one probe and schedules the next delay.
 */
package unnamed;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** Kind 1: while it runs, asks the tunnel for a probe every activeSession.intervalMs. */
public final class ServiceLoop extends SuspendBody implements BinaryFunction {
    public final int kind;
    public final NxDnsVpnService service;
    // The launched task, which tells whether the loop still runs.
    public Object scope;
    // 1 once the first delay has started: each resume then means a probe is due.
    public int label;

    public ServiceLoop(NxDnsVpnService service, ContinuationRef completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        // The receiver becomes the scope of the fresh frame only, so this template instance keeps
        // scope null.
        return ((ServiceLoop) create((ContinuationRef) completion, receiver)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final ContinuationRef create(ContinuationRef completion, Object value) {
        ServiceLoop loop = new ServiceLoop(service, completion, kind);
        loop.scope = value;
        return loop;
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        Helpers.throwOnFailure(outcome);
        // The first run only arms the timer, and a probe fires on each later resume; e.g. with
        // intervalMs 4000 the probes come at 4 s, 8 s and so on.
        if (label == 1) {
            TunnelSession tunnel = service.tunnel;
            if (tunnel != null) tunnel.probe();
        }
        label = 1;
        TunnelConfig config = service.activeSession;
        // Both are read again on every resume, so clearing activeSession or cancelling the scope
        // ends the loop at the next tick.
        if (config == null || !((Scope) scope).isActive()) return UnitValue.INSTANCE;
        // A suspending delay on the main dispatcher, so the main thread stays free meanwhile.
        return CoroutineUtils.delay(config.intervalMs, this);
    }
}
