/*
 * Anything that can be resumed: a frame, or the task at a chain's end.
 */
package unnamed;

// A continuation: resumed with a value, or with a Throwable, which is a failure.
public interface ContinuationRef {
    void resumeWith(Object result);
}
