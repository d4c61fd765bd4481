/*
 * Connects an event channel to TunnelHub. The kind-16 handler forwards to its kind-17 stream,
 * which registers itself as the hub's listener and sends events through the sink it was given. A
 * kind-16 handler never sets its own sink, so its dispose only cancels the wrapped stream.
 */
package unnamed;

/**
 * Merged: kind 16 is the handler set on the event channel and passes listen and cancel on to the
 * stream it wraps; kind 17 is that stream, which forwards TunnelHub's events to the sink.
 */
public final class EventStreamHandler {
    public final int kind;
    public final EventStreamHandler stream;
    public StreamChannel sink;

    public EventStreamHandler(int kind) {
        this(kind, null);
    }

    public EventStreamHandler(int kind, EventStreamHandler stream) {
        this.kind = kind;
        this.stream = stream;
    }

    public void onListen(Object arguments, StreamChannel sink) {
        switch (kind) {
            case 16:
                stream.onListen(arguments, sink);
                break;
            default:
                this.sink = sink;
                // TunnelHub.listener is static, so there is one listener at a time, and a new
                // onListen replaces the previous one.
                TunnelHub.listener = this;
                // A new listener learns the current state at once instead of waiting for a change.
                sink.success(new TunnelEvent("state", TunnelHub.state, null, null));
        }
    }

    public void onCancel(Object arguments) {
        switch (kind) {
            case 16:
                stream.onCancel(arguments);
                break;
            default:
                this.sink = null;
                // Checked, so cancelling an older stream does not unregister the one that replaced
                // it.
                if (TunnelHub.listener == this) TunnelHub.listener = null;
        }
    }

    /** Lets go of the hub and ends the stream on the Dart side. */
    public void dispose() {
        // Read before onCancel clears it.
        StreamChannel last = sink;
        onCancel(null);
        if (last != null) last.endOfStream();
    }
}
