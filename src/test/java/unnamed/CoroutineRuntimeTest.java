/*
 * Tests the hand-built coroutine runtime: bodies launched on a main-thread scope, delays resumed
 * by advancing Robolectric's main looper, cancellation of tasks and scopes, the one-time handoff
 * of PendingResult, and FileWriteTask finishing on another thread. Ticker is a two-step state
 * machine whose label selects the step. Recorder serves both as a completion that logs what it is
 * resumed with and as a cancel handler that logs "cancelled".
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineRuntimeTest {
    // Logs each step; suspends for a second after the first.
    static final class Ticker extends ContinuationFrame {
        List<Integer> log;
        int label;
        Ticker(List<Integer> log, Object completion) { super((ContinuationRef) completion); this.log = log; }
        public Object invokeSuspend(Object result) {
            log.add(label);
            // On the first call, label 0 returns delay's suspend marker and the frame waits 1000
            // ms. On resume, label is 1 and the frame returns Unit, which completes the body.
            return label++ == 0 ? CoroutineUtils.delay(1000, this) : UnitValue.INSTANCE;
        }
    }

    // Logs its results, or "cancelled" as a cancel handler.
    static final class Recorder extends ContinuationFrame implements ResumeCallback, Runnable {
        List<Object> got = new Vector<>();
        Recorder() { super(null); }
        /**
         * Returns the result as well, so a frame completing into it passes the value on.
         */
        public Object invokeSuspend(Object result) { got.add(result); return result; }
        public void run() { got.add("cancelled"); }
    }

    static TaskScope mainScope() {
        // The immediate main dispatcher runs a body's first step at once, which is why 0 is logged
        // before the looper is idled.
        return Scopes.scopeOf(Scopes.plus(new SupervisorTask(), DispatcherHolder.main.immediate));
    }

    static LaunchedTask launch(TaskScope scope, StartMode mode, List<Integer> log) {
        // The body builds a Ticker around the completion it is given and runs the Ticker's first
        // step itself.
        return CoroutineUtils.launch(scope, mode, (receiver, completion) -> new Ticker(log, completion).invokeSuspend(UnitValue.INSTANCE), mode == null ? 3 : 1);
    }

    @Test public void launchedBodyResumesAfterDelayUnlessCancelled() {
        List<Integer> log = new ArrayList<>(), cancelled = new ArrayList<>();
        LaunchedTask task = launch(mainScope(), null, log);
        // Cancelled after its first step, this body never logs the step after the delay.
        launch(mainScope(), null, cancelled).cancel(null);
        assertEquals(List.of(0), log);
        // Advancing the main looper by one second fires the pending delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(0, 1), log);
        assertFalse(task.isActive());
        assertEquals(List.of(0), cancelled);
    }

    @Test public void cancelledScopeStartsOnlyAtomicBodies() {
        TaskScope scope = mainScope();
        Scopes.cancel(scope);
        List<Integer> plain = new ArrayList<>(), atomic = new ArrayList<>();
        launch(scope, null, plain);
        launch(scope, StartMode.ATOMIC, atomic);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(), plain);
        // The atomic body runs its first step despite the cancelled scope but is not resumed after
        // the delay, so only 0 is logged.
        assertEquals(List.of(0), atomic);
    }

    @Test public void pendingResultHandsOnTheValueOnce() {
        Recorder early = new Recorder(), late = new Recorder();
        PendingResult before = new PendingResult(1, early), after = new PendingResult(1, late);
        before.resumeWith(true);
        assertEquals(true, before.awaitResult());
        // Resumed before awaiting, `before` returns the value directly and never calls `early`.
        // Awaited first, `after` returns SUSPENDED and calls `late` on the first resume only,
        // ignoring the second.
        assertSame(CoroutineUtils.SUSPENDED, after.awaitResult());
        after.resumeWith(false);
        after.resumeWith(true);
        assertEquals(List.of(), early.got);
        assertEquals(List.of(false), late.got);
    }

    @Test public void cancelRunsHandlerAndFailsTheCaller() {
        Recorder caller = new Recorder();
        PendingResult pending = new PendingResult(1, caller);
        pending.prepareCancellation();
        pending.onCancel(caller);
        pending.awaitResult();
        Exception cause = new Exception();
        pending.cancel(cause);
        pending.resumeWith(true);
        // cancel runs the registered handler first, then resumes the caller with the cause, and
        // the later resumeWith(true) is ignored.
        assertEquals(List.of("cancelled", cause), caller.got);
    }

    @Test public void fileWriteReplacesTheFileAfterItsSuspension() throws Exception {
        File file = File.createTempFile("prefs", null);
        file.deleteOnExit();
        Recorder done = new Recorder();
        assertSame(CoroutineUtils.SUSPENDED, new FileWriteTask(file).write("new".getBytes(), done));
        // Polls for up to about 5 seconds for the write to complete on its other thread.
        for (int i = 0; i < 1000 && done.got.isEmpty(); i++) Thread.sleep(5);
        assertEquals(List.of(UnitValue.INSTANCE), done.got);
        assertArrayEquals("new".getBytes(), Files.readAllBytes(file.toPath()));
        // No ".tmp" sibling is left behind after the replace.
        assertFalse(new File(file + ".tmp").exists());
    }
}
