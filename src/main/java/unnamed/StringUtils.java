/*
 * Small string helpers that walk characters with Character.isWhitespace or delegate to
 * String.replace, so no regular expressions are involved.
 */
package unnamed;

public final class StringUtils {
    /** True when every character is whitespace, so also for "". */
    public static boolean isBlank(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }

    /** Replaces every literal occurrence. */
    public static String replace(String s, String oldValue, String newValue) {
        return s.replace(oldValue, newValue);
    }
}
