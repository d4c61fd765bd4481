package unnamed;

/**
 * Holds one of the engine's channels on its messenger.
 */
public final class InputMessenger {
    public final MessageExecutor messenger;
    public final int kind;

    public InputMessenger(MessageExecutor messenger, int kind) {
        this.messenger = messenger;
        this.kind = kind;
    }
}
