/*
 * Keeps a channel's messenger reachable; it holds nothing else.
 */
package unnamed;

/**
 * Holds one of the engine's channels on its messenger.
 */
public final class ComponentChannel {
    public final MessageExecutor messenger;

    public ComponentChannel(MessageExecutor messenger) {
        this.messenger = messenger;
    }
}
