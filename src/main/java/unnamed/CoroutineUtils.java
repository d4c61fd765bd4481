/*
 * Supplies a small coroutine runtime. launch runs a body as a LaunchedTask on its scope's
 * dispatcher, and delay suspends a frame and later resumes it through DelayedResume. delay finds
 * the right dispatcher by following completion links from the frame to its task. statusOf builds a
 * fresh TunnelStatus from a configuration.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class CoroutineUtils {
    // Returned by a body that suspended: its outcome comes later through its completion.
    public static final Object SUSPENDED = new Object();

    // Runs body.invoke(task, task) on the scope's dispatcher. defaults is the compiled-Kotlin
    // mask: bit 2 set means the mode was left to its default.
    public static LaunchedTask launch(TaskScope scope, StartMode mode, BinaryFunction body, int defaults) {
        if ((defaults & 2) != 0) mode = StartMode.DEFAULT;
        // Only ATOMIC is passed to the task; every other mode is treated alike here.
        LaunchedTask task = new LaunchedTask(scope, body, mode == StartMode.ATOMIC);
        scope.dispatcher.dispatch(task);
        return task;
    }

    // Continuations here carry no dispatcher of their own, so one resumes on the caller's thread.
    public static ResumeCallback intercepted(ResumeCallback callback) {
        return callback;
    }

    // Suspends frame and resumes it with the unit value after millis, on the dispatcher of the
    // task at the end of its completion chain, unless that task is no longer active by then.
    public static Object delay(long millis, ContinuationFrame frame) {
        ContinuationRef end = frame;
        while (end instanceof ContinuationFrame) end = ((ContinuationFrame) end).completion;
        // The chain must end in a LaunchedTask, or this cast fails.
        LaunchedTask task = (LaunchedTask) end;
        // An IO thread may block, so the new thread sleeps out the delay itself. Otherwise the
        // main looper does the waiting, and the runnable sleeps for zero.
        if (task.scope.dispatcher.kind == 2) {
            task.scope.dispatcher.dispatch(new DelayedResume(task, frame, millis));
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedResume(task, frame, 0), millis);
        }
        return SUSPENDED;
    }

    public static TunnelStatus statusOf(TunnelConfig config, TunnelPhase phase, Long startedAt) {
        String secondary = config.secondaryDns != null ? config.secondaryDns.getHostAddress() : null;
        // A fresh status: the reason is NONE, no ping is known yet, and hasSecondary follows
        // whether a secondary server was set.
        return new TunnelStatus(phase, startedAt, config.expiresAt, StopReason.NONE, config.secondaryDns != null, null, config.primaryDns.getHostAddress(), secondary);
    }

    // Resumes a delayed frame. On an IO thread it first sleeps out the delay itself.
    public static final class DelayedResume implements Runnable {
        public final LaunchedTask task;
        public final ContinuationFrame frame;
        public final long sleepMillis;

        public DelayedResume(LaunchedTask task, ContinuationFrame frame, long sleepMillis) {
            this.task = task;
            this.frame = frame;
            this.sleepMillis = sleepMillis;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // An interrupted sleep drops the resumption, so the frame stays suspended.
                return;
            }
            // A task that was cancelled or finished during the wait is not resumed.
            if (task.isActive()) frame.resumeWith(UnitValue.INSTANCE);
        }
    }
}
