/*
 * Stores one MessageExecutor reference and adds nothing of its own.
 */
package unnamed;

/**
 * Holds one of the engine's channels on its messenger.
 */
public final class SystemMessenger {
    public final MessageExecutor messenger;

    public SystemMessenger(MessageExecutor messenger) {
        this.messenger = messenger;
    }
}
