/*
 * Reads and writes 16-bit big-endian fields and sums words for checksums.
 */
package unnamed;

/** Big-endian helpers for the hand-built IP/UDP packets. */
public final class ByteUtils {
    public static void putShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    public static int getShort(byte[] bytes, int offset) {
        // Each byte is masked, so the result is 0 to 65535 and never negative.
        return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
    }

    // Sum of the 16-bit big-endian words, unfolded; an odd last byte is padded with zero.
    public static long sum16(byte[] bytes, int offset, int length) {
        long sum = 0;
        // Example: the bytes 12 34 56 give 0x1234 + 0x5600 = 0x6834.
        for (int i = 0; i < length; i += 2) {
            sum += (bytes[offset + i] & 0xFF) << 8;
            if (i + 1 < length) sum += bytes[offset + i + 1] & 0xFF;
        }
        return sum;
    }
}
