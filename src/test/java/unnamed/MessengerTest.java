package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    final FlutterJNI jni = new FlutterJNI();
    final Messenger messenger = new Messenger(jni);
    final Echo echo = new Echo();

    @Test
    public void dartMessageGetsItsHandlersAnswerAndEmptyOnceRemoved() {
        jni.setPlatformMessageHandler(messenger);
        messenger.setMessageHandler("echo", echo);
        int id = jni.dartSend("echo", StringMessageCodec.encodeString("hi"));
        assertEquals("hi", StringMessageCodec.decodeString(jni.answer(id)));

        messenger.setMessageHandler("echo", null);
        int none = jni.dartSend("echo", StringMessageCodec.encodeString("hi"));
        assertTrue(jni.answered(none));
        assertNull(jni.answer(none));
    }

    @Test
    public void dartsAnswerReachesTheSendersReplyOnly() {
        jni.setPlatformMessageHandler(messenger);
        messenger.send("out", null, null);
        messenger.send("out", StringMessageCodec.encodeString("q"), echo);
        // An answer to a message sent without a reply is dropped.
        jni.dartReply(0, StringMessageCodec.encodeString("lost"));
        assertNull(echo.got);
        jni.dartReply(1, StringMessageCodec.encodeString("a"));
        assertEquals("a", StringMessageCodec.decodeString(echo.got));
    }

    static final class Echo implements MessageHandler, BinaryReply {
        ByteBuffer got;

        @Override
        public void onMessage(ByteBuffer message, BinaryReply reply) {
            reply.reply(message);
        }

        @Override
        public void reply(ByteBuffer reply) {
            got = reply;
        }
    }
}
