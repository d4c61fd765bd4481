/*
 * A single volatile cancellation flag, seen across threads without locking.
 */
package unnamed;

/**
 * The job of a scope. Its children fail alone: a failed task does not touch the job or its other
 * tasks. Cancelling it stops every task launched in its scope.
 */
public final class SupervisorTask {
    public volatile boolean cancelled;
}
