package unnamed;

/**
 * A value that a suspended caller waits for. The first resumeWith or cancel wins; the value goes
 * to the delegate once awaitResult has suspended, or is returned by awaitResult if it came first.
 * Mode 1 (cancellable) is the only mode the code uses.
 */
public final class PendingResult {
    public final ResumeCallback delegate;
    public Runnable cancelHandler;
    public boolean resumed;
    public boolean awaiting;
    public Object result;

    public PendingResult(int mode, ResumeCallback delegate) {
        this.delegate = delegate;
    }

    // Nothing to attach to: the caller has no job here that could cancel this.
    public void prepareCancellation() {
    }

    public void onCancel(Runnable handler) {
        this.cancelHandler = handler;
    }

    public void resumeWith(Object value) {
        synchronized (this) {
            if (resumed) return;
            resumed = true;
            result = value;
            if (!awaiting) return;
        }
        delegate.resumeWith(value);
    }

    // The value (a failure is thrown) if it came already, else SUSPENDED.
    public Object awaitResult() {
        synchronized (this) {
            if (!resumed) {
                awaiting = true;
                return CoroutineUtils.SUSPENDED;
            }
        }
        Helpers.throwOnFailure(result);
        return result;
    }

    // Runs the cancel handler, then resumes the caller with the failure.
    public void cancel(Throwable cause) {
        synchronized (this) {
            if (resumed) return;
        }
        if (cancelHandler != null) cancelHandler.run();
        resumeWith(cause);
    }
}
