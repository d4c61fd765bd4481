package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * The second platform-views controller; it shares the first one's registry.
 */
public final class SecondaryViewsController {
    public Object registry;
    public FlutterJNI jni;
}
