package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public final class Helpers {
    // A Throwable outcome is a failure and is thrown as it is.
    public static void throwOnFailure(Object outcome) {
        if (outcome instanceof Throwable) Helpers.<RuntimeException>rethrow((Throwable) outcome);
    }

    private static <T extends Throwable> void rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Escapes bytes for the protobuf text format: the named C escapes, backslash and both quotes,
     * and any other byte under 0x20 or from 0x7f as three octal digits.
     */
    public static String escapeBytes(ByteSequence bytes) {
        StringBuilder out = new StringBuilder(bytes.bytes.length);
        for (byte b : bytes.bytes) {
            switch (b) {
                case 0x07: out.append("\\a"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case 0x0b: out.append("\\v"); break;
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                default:
                    // Bytes are signed, so 0x80 and up are negative here and escaped too.
                    if (b >= 0x20 && b < 0x7f) {
                        out.append((char) b);
                    } else {
                        int c = b & 0xff;
                        out.append('\\').append((char) ('0' + (c >>> 6))).append((char) ('0' + ((c >>> 3) & 7))).append((char) ('0' + (c & 7)));
                    }
            }
        }
        return out.toString();
    }

    public static void registerGeneratedPlugins(EngineSession engine) {
        engine.pluginRegistry.add(new tech.selbedor.nx_tunnel.NxTunnelPlugin());
    }

    public static void attachToContext(Context context, EngineSession engine) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        engine.jni.updateDisplayMetrics(0, m.widthPixels, m.heightPixels, m.density);
    }
}
