package unnamed;

/**
 * Holds one of the engine's channels on its messenger.
 */
public final class RestoreMessenger {
    public final MessageExecutor messenger;
    public final boolean waitForRestorationData;

    public RestoreMessenger(MessageExecutor messenger, boolean waitForRestorationData) {
        this.messenger = messenger;
        this.waitForRestorationData = waitForRestorationData;
    }
}
