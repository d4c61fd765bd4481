/*
 * Holds the two shared dispatchers, main and io. main.immediate is a separate kind-1 dispatcher,
 * while for every other kind immediate is the dispatcher itself.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs blocks on a thread. Kind 0 posts to the main looper, kind 1 (main's immediate) runs inline
 * when already on the main thread, and kind 2 runs each block on a new daemon thread, so blocking
 * bodies do not hold up the app or keep the process alive.
 */
public final class DispatcherHolder {
    public static final DispatcherHolder main = new DispatcherHolder(0);
    public static final DispatcherHolder io = new DispatcherHolder(2);
    public final int kind;
    public final DispatcherHolder immediate;

    public DispatcherHolder(int kind) {
        this.kind = kind;
        // Only main gets a distinct immediate; io.immediate still starts new threads.
        this.immediate = kind == 0 ? new DispatcherHolder(1) : this;
    }

    public void dispatch(Runnable block) {
        switch (kind) {
            case 1:
                // On the main thread the block runs before dispatch returns, and not at some later
                // turn of the looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    block.run();
                    return;
                }
                // Off the main thread, immediate posts like main.
            case 0:
                new Handler(Looper.getMainLooper()).post(block);
                return;
            default:
                // One thread per block: nothing bounds how many run at once.
                Thread thread = new Thread(block);
                thread.setDaemon(true);
                thread.start();
        }
    }
}
