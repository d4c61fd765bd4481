/*
 * Binds the three host calls to messenger channels and encodes every answer in one format. setUp
 * registers one instance per call, with kind set to the call's index. onMessage dispatches on kind
 * and sends any exception as an error list. For the permission request, a second instance of kind
 * 3 keeps the reply, so resumeWith can answer later when the request suspends.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Merged: kinds 0, 1 and 2 answer the host API's requestVpnPermission, startTunnel and
 * readPrivateDns; kind 3 answers a consent request once its dialog resumes it.
 */
public final class TunnelHostApiSetup implements MessageHandler, ResumeCallback {
    public final int kind;
    public final TunnelHostApi api;
    public final BinaryReply reply;

    public TunnelHostApiSetup(int kind, TunnelHostApi api, BinaryReply reply) {
        this.kind = kind;
        this.api = api;
        this.reply = reply;
    }

    /** Registers one handler per call, or with a null api removes them. */
    public static void setUp(TunnelHostApiSetup companion, Messenger messenger, TunnelHostApi api) {
        // The array order must match the kinds in onMessage: index 0 is requestVpnPermission, 1 is
        // startTunnel and 2 is readPrivateDns.
        String[] calls = {"requestVpnPermission", "startTunnel", "readPrivateDns"};
        for (int i = 0; i < calls.length; i++) {
            messenger.setMessageHandler("dev.flutter.pigeon.nx_tunnel.NxTunnelHostApi." + calls[i], api == null ? null : new TunnelHostApiSetup(i, api, null));
        }
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryReply reply) {
        Object result;
        try {
            switch (kind) {
                case 0:
                    result = api.requestVpnPermission(new TunnelHostApiSetup(3, null, reply));
                    // A dialog is showing: the answer goes out when its result resumes kind 3.
                    if (result == CoroutineUtils.SUSPENDED) return;
                    break;
                case 1:
                    // The message decodes to a list whose first element is the request.
                    api.startTunnel((TunnelRequest) ((List) EventCodec.instance.decode(message)).get(0));
                    result = null;
                    break;
                default:
                    result = api.readPrivateDns();
            }
        } catch (Exception e) {
            // The exception becomes the result, so the caller still gets an answer.
            result = e;
        }
        answer(reply, result);
    }

    @Override
    public void resumeWith(Object result) {
        answer(reply, result);
    }

    /** Sends [result], or [code, message, null] for a failure. */
    public static void answer(BinaryReply reply, Object result) {
        ArrayList out = new ArrayList();
        if (result instanceof Throwable) {
            Throwable error = (Throwable) result;
            // A PluginError sends its own code, and any other error sends its class name; e.g. an
            // UnknownHostException from startTunnel gives "UnknownHostException".
            out.add(error instanceof PluginError ? ((PluginError) error).code : error.getClass().getSimpleName());
            out.add(error.getMessage());
            out.add(null);
        } else {
            out.add(result);
        }
        reply.reply(EventCodec.instance.encode(out));
    }
}
