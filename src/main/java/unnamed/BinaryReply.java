package unnamed;

import java.nio.ByteBuffer;

/**
 * Callback through which a binary message handler sends back its answer.
 */
public interface BinaryReply {
    /**
     * A null reply is an empty answer.
     */
    void reply(ByteBuffer reply);
}
