package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CoroutineRuntimeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A body that logs each step and suspends for a second after its first one.
    static final class Ticker extends SuspendBody implements BinaryFunction {
        final List<Integer> log;
        int label;

        Ticker(List<Integer> log, ContinuationRef completion) {
            super(2, completion);
            this.log = log;
        }

        @Override
        public Object invoke(Object receiver, Object completion) {
            return ((Ticker) create((ContinuationRef) completion, receiver)).invokeSuspend(UnitValue.INSTANCE);
        }

        @Override
        public ContinuationRef create(ContinuationRef completion, Object value) {
            return new Ticker(log, completion);
        }

        @Override
        public Object invokeSuspend(Object result) {
            log.add(label);
            return label++ == 0 ? CoroutineUtils.delay(1000, this) : UnitValue.INSTANCE;
        }
    }

    // Records what it is resumed with.
    static final class Recorder extends ContinuationFrame implements ResumeCallback, Runnable {
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());

        Recorder() {
            super(null);
        }

        @Override
        public Object invokeSuspend(Object result) {
            got.add(result);
            return result;
        }

        @Override
        public void run() {
            got.add("cancelled");
        }
    }

    static TaskScope mainScope() {
        return Scopes.scopeOf(Scopes.plus(new SupervisorTask(), DispatcherHolder.main.immediate));
    }

    static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchedBodyResumesAfterDelayUnlessCancelled() {
        List<Integer> log = new ArrayList<>();
        LaunchedTask task = CoroutineUtils.launch(mainScope(), null, new Ticker(log, null), 3);
        assertEquals(List.of(0), log);
        idle(1000);
        assertEquals(List.of(0, 1), log);
        assertFalse(task.isActive());

        List<Integer> cancelledLog = new ArrayList<>();
        LaunchedTask cancelled = CoroutineUtils.launch(mainScope(), null, new Ticker(cancelledLog, null), 3);
        cancelled.cancel(null);
        idle(1000);
        assertEquals(List.of(0), cancelledLog);
    }

    @Test
    public void cancelledScopeStartsOnlyAtomicBodies() {
        TaskScope scope = mainScope();
        Scopes.cancel(scope);
        List<Integer> log = new ArrayList<>();
        CoroutineUtils.launch(scope, null, new Ticker(log, null), 3);
        assertEquals(List.of(), log);
        CoroutineUtils.launch(scope, StartMode.ATOMIC, new Ticker(log, null), 1);
        assertEquals(List.of(0), log);
        // Started anyway, but not resumed in the cancelled scope.
        idle(1000);
        assertEquals(List.of(0), log);
    }

    @Test
    public void pendingResultHandsOnTheValueOnce() {
        Recorder early = new Recorder();
        PendingResult before = new PendingResult(1, early);
        before.resumeWith(true);
        assertEquals(true, before.awaitResult());
        assertEquals(List.of(), early.got);

        Recorder late = new Recorder();
        PendingResult after = new PendingResult(1, late);
        assertSame(CoroutineUtils.SUSPENDED, after.awaitResult());
        after.resumeWith(false);
        after.resumeWith(true);
        assertEquals(List.of(false), late.got);
    }

    @Test
    public void cancelRunsHandlerAndFailsTheCaller() {
        Recorder caller = new Recorder();
        PendingResult pending = new PendingResult(1, caller);
        pending.prepareCancellation();
        pending.onCancel(caller);
        pending.awaitResult();
        IllegalStateException cause = new IllegalStateException("gone");
        pending.cancel(cause);
        pending.resumeWith(true);
        assertEquals(List.of("cancelled", cause), caller.got);
    }

    @Test
    public void fileWriteReplacesTheFileAfterItsSuspension() throws Exception {
        File file = folder.newFile("prefs.json");
        Files.write(file.toPath(), "old".getBytes());
        Recorder done = new Recorder();
        FileWriteTask task = new FileWriteTask(file);
        assertSame(CoroutineUtils.SUSPENDED, task.write("new".getBytes(), done));
        long deadline = System.currentTimeMillis() + 5000;
        while (done.got.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertEquals(List.of(UnitValue.INSTANCE), done.got);
        assertArrayEquals("new".getBytes(), Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }
}
