package unnamed;

import java.util.concurrent.CancellationException;

/**
 * A body launched in a scope. It is the body's receiver and its final completion. Once it is
 * cancelled, or its scope is, a body that has not started does not start (unless ATOMIC) and a
 * suspended one is not resumed.
 */
public final class LaunchedTask implements Scope, CancellableTask, ContinuationRef, Runnable {
    public final TaskScope scope;
    public final BinaryFunction body;
    public final boolean atomic;
    public volatile boolean cancelled;
    public volatile boolean done;

    public LaunchedTask(TaskScope scope, BinaryFunction body, boolean atomic) {
        this.scope = scope;
        this.body = body;
        this.atomic = atomic;
    }

    @Override
    public boolean isActive() {
        return !done && !cancelled && !scope.job.cancelled;
    }

    @Override
    public void cancel(CancellationException cause) {
        cancelled = true;
    }

    // Starts the body on the dispatcher's thread.
    @Override
    public void run() {
        if (!atomic && !isActive()) return;
        Object outcome;
        try {
            outcome = body.invoke(this, this);
        } catch (Throwable thrown) {
            outcome = thrown;
        }
        if (outcome != CoroutineUtils.SUSPENDED) resumeWith(outcome);
    }

    // The body's outcome. A failure other than a cancellation goes to the thread's uncaught
    // exception handler, as nothing else waits for it; the scope's other tasks go on.
    @Override
    public void resumeWith(Object result) {
        done = true;
        if (result instanceof Throwable && !(result instanceof CancellationException)) {
            Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, (Throwable) result);
        }
    }
}
