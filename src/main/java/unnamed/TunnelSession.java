/*
 * Owns one running tunnel. The constructor builds a DnsSession from the config's servers and a
 * TunnelOutput over the descriptor, and a scope with its own supervisor job on the IO dispatcher.
 * probe launches this object's invoke on that scope, and close shuts down resolver, scope and
 * descriptor in that order.
 */
package unnamed;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import tech.selbedor.nx_tunnel.NxDnsVpnService;

/** One established tunnel: its descriptor, its DNS session and the IO scope its work runs on. */
public final class TunnelSession implements BinaryFunction {
    public final TaskScope scope;
    public final DnsSession pinger;
    public final ParcelFileDescriptor descriptor;

    public TunnelSession(NxDnsVpnService service, TunnelConfig config, ParcelFileDescriptor descriptor, ProtectCallback protector, SessionListener listener) {
        this.descriptor = descriptor;
        this.pinger = new DnsSession(new DnsResolver(protector), new PairHolder(config.primaryDns, config.secondaryDns),
                new TunnelOutput(descriptor.getFileDescriptor()), listener, config.probeName);
        // Reads, resolves and probes block, so they run on IO threads.
        this.scope = Scopes.scopeOf(Scopes.plus(new SupervisorTask(), DispatcherHolder.io));
    }

    // Returns at once: the probe runs on the scope (the body is invoke below).
    public void probe() {
        CoroutineUtils.launch(scope, null, this, 3);
    }

    @Override
    public Object invoke(Object receiver, Object completion) {
        pinger.probe();
        return UnitValue.INSTANCE;
    }

    // Closed first, the resolver stops the queries in flight from answering or counting.
    public void close() {
        pinger.resolver.close();
        // Cancelling the scope stops the tasks launched on it, including probes queued by probe.
        Scopes.cancel(scope);
        try {
            // A failure to close is ignored, so close itself never throws.
            descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
