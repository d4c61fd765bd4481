/*
 * Parses numeric IP address text into an InetAddress without any name lookup. It also raises the
 * error for a property that is read before it is set.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Checks {
    /**
     * A numeric IPv4 (four parts of 0 to 255) or IPv6 address, else null. It is parsed here, since
     * InetAddress.getByName would look a name up.
     */
    public static InetAddress parseAddress(String text) throws UnknownHostException {
        if (text == null) return null;
        if (text.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
            String[] parts = text.split("\\.");
            byte[] v4 = new byte[4];
            for (int i = 0; i < 4; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part > 255) return null;
                v4[i] = (byte) part;
            }
            return InetAddress.getByAddress(v4);
        }
        // IPv6: eight groups of 1 to 4 hex digits, or fewer with one "::" for the zero groups.
        int gap = text.indexOf("::");
        // A second "::" would leave the gap's size unknown, so it is rejected; ":::" fails here as
        // well, since its first and last matches differ.
        if (gap != text.lastIndexOf("::")) return null;
        int[] head = groups(gap < 0 ? text : text.substring(0, gap));
        int[] tail = groups(gap < 0 ? "" : text.substring(gap + 2));
        if (head == null || tail == null || (gap < 0 ? head.length != 8 : head.length + tail.length > 7)) return null;
        byte[] v6 = new byte[16];
        for (int i = 0; i < head.length; i++) {
            v6[2 * i] = (byte) (head[i] >> 8);
            v6[2 * i + 1] = (byte) head[i];
        }
        for (int i = 0; i < tail.length; i++) {
            // Tail groups are right-aligned. For "fe80::1" the head fills bytes 0 and 1, and the
            // tail's one group lands at 16 - 2 * 1 = 14 and 15, with the rest left zero.
            int at = 16 - 2 * (tail.length - i);
            v6[at] = (byte) (tail[i] >> 8);
            v6[at + 1] = (byte) tail[i];
        }
        return InetAddress.getByAddress(v6);
    }

    /** The values of colon-separated hex groups, or null if one is not 1 to 4 hex digits. */
    public static int[] groups(String text) {
        if (text.isEmpty()) return new int[0];
        // The -1 limit keeps empty parts, so "1:" or a leading ":" yields an empty group and null.
        String[] parts = text.split(":", -1);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9A-Fa-f]{1,4}")) return null;
            values[i] = Integer.parseInt(parts[i], 16);
        }
        return values;
    }

    /** What reading a lateinit property before it is set throws. */
    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
