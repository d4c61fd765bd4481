/*
 * Wraps a byte array so that it can serve as a hash key.
 */
package unnamed;

import java.util.Arrays;

// Immutable bytes, equal by content.
public final class ByteSequence {
    public static final ByteSequence EMPTY = new ByteSequence(new byte[0]);
    public final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        // Copied, so a later change to the caller's array cannot alter this value's equality or
        // hash.
        this.bytes = bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteSequence && Arrays.equals(bytes, ((ByteSequence) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
