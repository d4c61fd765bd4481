/*
 * An immutable pair whose job and dispatcher are fixed at construction and never replaced.
 */
package unnamed;

// A job and the dispatcher that runs the tasks launched in it.
public final class TaskScope {
    public final SupervisorTask job;
    public final DispatcherHolder dispatcher;

    public TaskScope(SupervisorTask job, DispatcherHolder dispatcher) {
        this.job = job;
        this.dispatcher = dispatcher;
    }
}
