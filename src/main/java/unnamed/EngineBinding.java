/*
 * Gives an attaching plugin a Context and the messenger for its channels.
 */
package unnamed;

import android.content.Context;

/**
 * What a plugin gets on attaching to the engine.
 */
public final class EngineBinding {
    public final Context context;
    public final Messenger messenger;

    public EngineBinding(Context context, Messenger messenger) {
        this.context = context;
        this.messenger = messenger;
    }
}
