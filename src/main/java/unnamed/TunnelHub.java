/*
 * Process-wide static state shared by the plugin and the service. setState stores the status in a
 * volatile field and queues a matching event. emitEvent posts one TunnelHub per event to the main
 * looper, and its run hands the event to the current listener's sink if one is attached.
 * pendingStarts and tokenCounter let a caller park a config under a fresh token for the service to
 * pick up.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import tech.selbedor.nx_tunnel.NxDnsVpnService;

/**
 * Shared between the plugin and the service: the tunnel's state, the settings waiting for the
 * service by token, and the event listener. An instance carries one event to the main thread.
 */
public final class TunnelHub implements Runnable {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile TunnelStatus state = new TunnelStatus(TunnelPhase.STOPPED, null, null, StopReason.NONE, null, null, null, null);
    public static final Map pendingStarts = new ConcurrentHashMap();
    public static final AtomicInteger tokenCounter = new AtomicInteger();
    public static volatile NxDnsVpnService service;
    // Touched only on the main thread.
    public static EventStreamHandler listener;

    public final TunnelEvent event;

    public TunnelHub(TunnelEvent event) {
        this.event = event;
    }

    /** Every new state also goes out as a "state" event. */
    public static void setState(TunnelStatus status) {
        state = status;
        emitEvent(new TunnelEvent("state", status, null, null));
    }

    /** Events come from the service's threads, so they are delivered on the main thread. */
    public static void emitEvent(TunnelEvent event) {
        mainHandler.post(new TunnelHub(event));
    }

    @Override
    public void run() {
        EventStreamHandler target = listener;
        // Listener and sink are read at delivery time, so an event posted while nothing listens is
        // dropped, not queued.
        if (target != null && target.sink != null) target.sink.success(event);
    }
}
