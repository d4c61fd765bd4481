/*
 * Keeps one process-wide component, built lazily with an EngineLoader, alongside per-engine
 * instances that pair a messenger with the native engine interface.
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Merged: instance() is the process-wide component (the loader);
 * new EngineComponent(messenger, jni) holds an engine's accessibility channel.
 */
public final class EngineComponent {
    public static EngineComponent shared;
    public EngineLoader loader;
    public final MessageExecutor messenger;
    public final FlutterJNI jni;

    public EngineComponent(MessageExecutor messenger, FlutterJNI jni) {
        this.messenger = messenger;
        this.jni = jni;
    }

    /**
     * Built on first use.
     */
    public static synchronized EngineComponent instance() {
        // Synchronized, so racing threads still get the one instance; the shared instance has no
        // messenger and no jni.
        if (shared == null) {
            shared = new EngineComponent(null, null);
            shared.loader = new EngineLoader();
        }
        return shared;
    }
}
