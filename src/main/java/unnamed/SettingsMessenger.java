/*
 * Wraps a single MessageExecutor; it stores the reference and adds no behaviour.
 */
package unnamed;

/**
 * Holds one of the engine's channels on its messenger.
 */
public final class SettingsMessenger {
    public final MessageExecutor messenger;

    public SettingsMessenger(MessageExecutor messenger) {
        this.messenger = messenger;
    }
}
