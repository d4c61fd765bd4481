package unnamed;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * The engine's messenger. Its messageHandler gets the JNI's platform messages and is the
 * Messenger that plugins get.
 */
public final class MessageExecutor {
    public final Messenger messageHandler;

    public MessageExecutor(FlutterJNI jni, AssetManager assets, long engineId) {
        this.messageHandler = new Messenger(jni);
    }
}
