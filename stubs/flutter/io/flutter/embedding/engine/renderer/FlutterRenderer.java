// Stand-in for the native Flutter engine's renderer, which no registry serves: it draws nothing
// and only keeps the JNI it renders through.
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public final class FlutterRenderer {
    public final FlutterJNI jni;

    public FlutterRenderer(FlutterJNI jni) {
        // Flutter's constructor also registers a UI-display listener with the JNI; this only
        // stores it.
        this.jni = jni;
    }
}
