package unnamed;

import java.nio.ByteBuffer;

/**
 * Turns channel values into byte buffers and back; EventCodec is one.
 */
public interface ByteCodec {
    ByteBuffer encode(Object value);

    Object decode(ByteBuffer message);
}
