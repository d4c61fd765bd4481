package unnamed;

/**
 * Holds one of the engine's channels on its messenger.
 */
public final class ModeMessenger {
    public final MessageExecutor messenger;
    public final int kind;

    public ModeMessenger(MessageExecutor messenger, int kind) {
        this.messenger = messenger;
        this.kind = kind;
    }
}
