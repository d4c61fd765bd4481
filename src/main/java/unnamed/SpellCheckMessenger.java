/*
 * Keeps one MessageExecutor reference and does nothing else with it.
 */
package unnamed;

/**
 * Holds one of the engine's channels on its messenger.
 */
public final class SpellCheckMessenger {
    public final MessageExecutor messenger;

    public SpellCheckMessenger(MessageExecutor messenger) {
        this.messenger = messenger;
    }
}
