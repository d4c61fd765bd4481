/*
 * Sends actions to one Handler, which runs them on its looper's thread in the order they were
 * posted.
 */
package unnamed;

import android.os.Handler;

/** Posts the action queue's work to the service's handler. */
public final class HandlerPoster {
    public final Handler handler;

    public HandlerPoster(Handler handler) {
        this.handler = handler;
    }

    public final void post(Runnable action) {
        handler.post(action);
    }
}
