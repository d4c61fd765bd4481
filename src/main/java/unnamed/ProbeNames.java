package unnamed;

public final class ProbeNames {
    /** A DNS host name: dot-separated labels of 1 to 63 letters, digits and inner hyphens, 253 characters at most. */
    public static boolean isValid(String name) {
        return name != null && name.length() <= 253
                && name.matches("([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    }
}
