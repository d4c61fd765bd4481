package unnamed;

/** An error the Dart side receives as [code, message, null]. */
public final class PluginError extends RuntimeException {
    public final String code;

    public PluginError(String code, String message) {
        super(message);
        this.code = code;
    }
}
