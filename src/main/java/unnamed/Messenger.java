package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The binary messenger that plugins get. It hands each message from Dart (through the JNI) to
 * the handler of its channel and sends the app's messages to Dart. Handlers run on the thread the
 * message comes on.
 */
public final class Messenger {
    public final FlutterJNI jni;
    public final HashMap handlers = new HashMap();
    /**
     * The replies that wait for Dart's answer, by reply id.
     */
    public final HashMap replies = new HashMap();
    public int nextReplyId = 1;

    public Messenger(FlutterJNI jni) {
        this.jni = jni;
    }

    public synchronized void setMessageHandler(String channel, MessageHandler handler) {
        // Null removes the channel's handler.
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, ByteBuffer message, BinaryReply reply) {
        // Reply id 0 tells the JNI that no answer is awaited.
        int replyId = 0;
        if (reply != null) {
            synchronized (this) {
                replyId = nextReplyId++;
                replies.put(replyId, reply);
            }
        }
        jni.dispatchPlatformMessage(channel, message, replyId);
    }

    /**
     * From Dart: the channel's handler answers under replyId. A channel without a handler gets an
     * empty answer, so that Dart does not wait forever.
     */
    public void handleMessageFromDart(String channel, ByteBuffer message, int replyId) {
        MessageHandler handler;
        synchronized (this) {
            handler = (MessageHandler) handlers.get(channel);
        }
        if (handler == null) {
            jni.invokePlatformMessageResponseCallback(replyId, null);
            return;
        }
        handler.onMessage(message, new DartAnswer(jni, replyId));
    }

    /**
     * Dart's answer goes to the reply its message was sent with; none waits for a message sent
     * without one.
     */
    public void handlePlatformMessageResponse(int replyId, ByteBuffer answer) {
        BinaryReply reply;
        synchronized (this) {
            reply = (BinaryReply) replies.remove(replyId);
        }
        if (reply != null) {
            reply.reply(answer);
        }
    }

    /**
     * Hands a handler's answer back to Dart under the message's reply id.
     */
    public static final class DartAnswer implements BinaryReply {
        public final FlutterJNI jni;
        public final int replyId;

        public DartAnswer(FlutterJNI jni, int replyId) {
            this.jni = jni;
            this.replyId = replyId;
        }

        @Override
        public void reply(ByteBuffer reply) {
            jni.invokePlatformMessageResponseCallback(replyId, reply);
        }
    }
}
