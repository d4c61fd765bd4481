/*
 * Keeps the context passed to startInitialization in settings; ensureInitialized does no work, so
 * its order against startInitialization does not matter.
 */
package unnamed;

import android.content.Context;

public final class EngineLoader {
    /**
     * Null until startInitialization; the settings are the application context it started with.
     */
    public Object settings;

    public void startInitialization(Context context) {
        settings = context;
    }

    public void ensureInitialized(Context context, String[] args) {
        // Nothing to load: the engine stand-in has no native library.
    }
}
