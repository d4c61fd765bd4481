/*
 * Tests Messenger as the platform message handler of a FlutterJNI. Dart messages go to the handler
 * set for their channel, or get an empty answer if none is set. Dart's replies reach only the
 * reply that was passed with the matching outgoing send.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.StringMessageCodec.*;

import io.flutter.embedding.engine.FlutterJNI;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    FlutterJNI jni = new FlutterJNI();
    Messenger messenger = new Messenger(jni);
    Echo echo = new Echo();

    { jni.setPlatformMessageHandler(messenger); }

    @Test public void dartMessageGetsItsHandlersAnswerElseEmpty() {
        messenger.setMessageHandler("echo", echo);
        assertEquals("hi", decodeString(jni.answer(jni.dartSend("echo", encodeString("hi")))));
        messenger.setMessageHandler("echo", null);
        int none = jni.dartSend("echo", encodeString("hi"));
        // With no handler the message is still answered, with null.
        assertTrue(jni.answered(none));
        assertNull(jni.answer(none));
    }

    @Test public void dartsAnswerReachesTheSendersReplyOnly() {
        messenger.send("out", null, null);
        // The two sends get ids 0 and 1 in order, which the dartReply calls below rely on.
        messenger.send("out", encodeString("q"), echo);
        // Message 0 had no reply to take its answer.
        jni.dartReply(0, encodeString("lost"));
        assertNull(echo.got);
        jni.dartReply(1, encodeString("a"));
        assertEquals("a", decodeString(echo.got));
    }

    /**
     * Works both as a handler that answers with the message itself and as a reply that stores what
     * it receives.
     */
    static final class Echo implements MessageHandler, BinaryReply {
        ByteBuffer got;
        @Override public void onMessage(ByteBuffer message, BinaryReply reply) { reply.reply(message); }
        @Override public void reply(ByteBuffer reply) { got = reply; }
    }
}
