/*
 * Hands out a fresh value on each now() call, boxed as Object, which callers cast by kind.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Kind 1 gives the action queue's storage, kind 2 the next retry generation and kind 3
 * System.nanoTime(), the DNS session's clock.
 */
public final class DefaultProvider {
    // Shared by every RetryGate, so a generation from an older gate never matches a newer one.
    public static final AtomicLong generations = new AtomicLong();
    public final int kind;

    public DefaultProvider(int kind) {
        this.kind = kind;
    }

    public final Object now() {
        switch (kind) {
            case 1:
                return new ArrayDeque();
            case 2:
                // The first value is 1, since the counter begins at 0 and is incremented before it
                // is read.
                return Long.valueOf(generations.incrementAndGet());
            default:
                // Any kind other than 1 or 2 also gets the clock.
                return Long.valueOf(System.nanoTime());
        }
    }
}
