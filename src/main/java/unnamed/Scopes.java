package unnamed;

public final class Scopes {
    // The context of a job and a dispatcher is already the scope that scopeOf hands out.
    public static Object plus(SupervisorTask job, DispatcherHolder dispatcher) {
        return new TaskScope(job, dispatcher);
    }

    public static TaskScope scopeOf(Object context) {
        return (TaskScope) context;
    }

    public static void cancel(TaskScope scope) {
        scope.job.cancelled = true;
    }
}
