/*
 * Two mutable references: an untyped registry and the engine's FlutterJNI.
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

public final class ViewsController {
    public Object registry;
    public FlutterJNI jni;
}
