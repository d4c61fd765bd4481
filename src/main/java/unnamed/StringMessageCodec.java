/*
 * Converts between strings and UTF-8 message buffers without consuming the buffer it reads.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class StringMessageCodec {
    /**
     * UTF-8 in a direct buffer, to be read from position 0.
     */
    public static ByteBuffer encodeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        // flip sets the limit to the bytes written and the position to 0; without it the buffer
        // would look empty to a reader.
        buffer.put(bytes).flip();
        return buffer;
    }

    /**
     * Reads the remaining bytes without moving the buffer's position, so that a message can be
     * read again.
     */
    public static String decodeString(ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
