/*
 * Bridges a native event stream to a named channel. setHandler registers it with the messenger,
 * and onMessage decodes the Dart side's control call and forwards listen or cancel to the
 * EventStreamHandler. success and endOfStream push data back on the same name, and every outgoing
 * event is wrapped in a one-element list.
 */
package unnamed;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * An event channel. Dart starts and stops the stream with {"method":"listen"} and
 * {"method":"cancel"}; each event goes to Dart as [event].
 */
public final class StreamChannel implements MessageHandler {
    public final Messenger messenger;
    public final String name;
    public final ByteCodec codec;
    public EventStreamHandler handler;

    public StreamChannel(Messenger messenger, String name, ByteCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * The handler must be set before messages arrive, since onMessage calls it without a null
     * check.
     */
    public void setHandler(EventStreamHandler handler) {
        this.handler = handler;
        messenger.setMessageHandler(name, this);
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryReply reply) {
        JSONObject call = (JSONObject) codec.decode(message);
        String method = call.optString("method");
        // opt returns null when args is absent, so the handler may receive null arguments.
        Object arguments = call.opt("args");
        // listen and cancel are answered [null]; other methods get an empty answer.
        if (method.equals("listen")) {
            handler.onListen(arguments, this);
        } else if (method.equals("cancel")) {
            handler.onCancel(arguments);
        } else {
            reply.reply(null);
            return;
        }
        reply.reply(codec.encode(listOf(null)));
    }

    public void success(Object event) {
        messenger.send(name, codec.encode(listOf(event)), null);
    }

    /**
     * An empty message tells Dart that the stream has ended.
     */
    public void endOfStream() {
        messenger.send(name, null, null);
    }

    static ArrayList listOf(Object value) {
        ArrayList list = new ArrayList();
        list.add(value);
        return list;
    }
}
