/*
 * Ties lifecycle handling to one EngineSession, which it only stores.
 */
package unnamed;

public final class EngineLifecycleHandler {
    public final EngineSession engine;

    public EngineLifecycleHandler(EngineSession engine) {
        this.engine = engine;
    }
}
