/*
 * Runs one step of a suspend body and, once the body finishes, passes its value or failure up to
 * the completion, which is the next frame out.
 */
package unnamed;

// A resumable frame of a suspend body. Its completion gets the body's outcome.
public abstract class ContinuationFrame implements ContinuationRef {
    public final ContinuationRef completion;

    /**
     * A null completion is allowed; the outcome is then dropped.
     */
    public ContinuationFrame(ContinuationRef completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
        } catch (Throwable thrown) {
            // A thrown failure is handed on like a returned one.
            outcome = thrown;
        }
        // A body that suspended again hands on its outcome when it is resumed later.
        if (outcome != CoroutineUtils.SUSPENDED && completion != null) completion.resumeWith(outcome);
    }
}
