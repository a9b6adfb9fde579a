/*
 * Checks a single Xtask: supplying with the default or a given executor, fan-out to several
 * onResult consumers, consumers added after delivery, a null executor, and how cancel acts on a
 * task and on tasks chained from it. Results are expected only after the main looper runs, which
 * MainLooper.idle() or idleUntil() drive.
 */
package io.github.lorrito.libs.xtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class XtaskTest {

    @Test
    public void chainDeliversAppliedValueOnMainLooper() throws Exception {
        AtomicReference<Result<Integer>> got = new AtomicReference<>();
        // Default executor, so the test polls the main looper until the result arrives.
        Xtask.supplyAsync(() -> "four")
                .thenApplyAsync(r -> r.getResult().length())
                .onResult(got::set);
        MainLooper.idleUntil(() -> got.get() != null);
        // "four".length() gives 4.
        assertEquals(Integer.valueOf(4), got.get().getResult());
    }

    @Test
    public void thrownExceptionReachesEveryConsumerOnMainLooper() {
        IOException thrown = new IOException("no disk");
        List<Result<String>> got = new ArrayList<>();
        Xtask.<String>supplyAsync(() -> {
            throw thrown;
        }, MainLooper.DIRECT).onResult(got::add).onResult(got::add);
        // The supplier already threw on DIRECT, but the consumers wait for the looper.
        assertTrue(got.isEmpty());

        MainLooper.idle();
        assertEquals(2, got.size());
        assertSame(thrown, got.get(0).getError());
        // Both consumers get the same Result object.
        assertSame(got.get(0), got.get(1));
    }

    @Test(expected = NullPointerException.class)
    public void nullExecutorThrows() {
        Xtask.supplyAsync(() -> 1, null);
    }

    @Test
    public void lateConsumerIsHandedStoredResultAtOnce() {
        Xtask<String> task = Xtask.supplyAsync(() -> "done", MainLooper.DIRECT);
        MainLooper.idle();

        AtomicReference<Result<String>> got = new AtomicReference<>();
        // Added after delivery, this consumer is called during onResult itself, with no further
        // idle.
        task.onResult(got::set);
        assertEquals("done", got.get().getResult());
    }

    @Test
    public void cancelRunsActionsAndDropsResult() {
        List<String> got = new ArrayList<>();
        Xtask<String> task = Xtask.supplyAsync(() -> "value", MainLooper.DIRECT)
                .onResult(r -> got.add(r.getResult()))
                .ifCanceled(() -> got.add("early action"));
        task.cancel();
        // An action added after cancel still runs.
        task.ifCanceled(() -> got.add("late action"));
        MainLooper.idle();

        // The result "value" is never delivered.
        assertEquals(List.of("early action", "late action"), got);
    }

    @Test
    public void cancelReachesChainedTaskWaitingForInput() {
        ArrayDeque<Runnable> held = new ArrayDeque<>();
        Xtask<Integer> up = Xtask.supplyAsync(() -> 1, held::add);
        List<String> got = new ArrayList<>();
        up.thenApplyAsync(r -> r.getResult() + 1, MainLooper.DIRECT)
                .thenRunAsync(() -> got.add("ran"), MainLooper.DIRECT)
                .ifCanceled(() -> got.add("canceled"));
        // Cancels the upstream before its held work runs; the cancel reaches the task two steps
        // down, whose action never runs.
        up.cancel();
        held.poll().run();
        MainLooper.idle();

        assertEquals(List.of("canceled"), got);
    }

    @Test
    public void chainedTaskCanceledWhileWaitingDeliversNothing() {
        ArrayDeque<Runnable> held = new ArrayDeque<>();
        List<String> got = new ArrayList<>();
        Xtask<Integer> up = Xtask.supplyAsync(() -> 1, held::add).onResult(r -> got.add("up"));
        // Only the downstream task is canceled, so the upstream still delivers.
        up.thenApplyAsync(r -> r.getResult() + 1, MainLooper.DIRECT).onResult(r -> got.add("down")).cancel();
        held.poll().run();
        MainLooper.idle();

        assertEquals(List.of("up"), got);
    }
}
