/*
 * Checks Worker objects made by WorkerFactory: callbacks and the supplier are set by chained
 * calls, execute starts the work on an executor, and results or cancellation reach the callbacks
 * only when the main looper runs. The recording helper logs each callback as a string into got, so
 * each test compares one ordered list of events.
 */
package io.github.lorrito.libs.xtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {

    private final List<String> got = new ArrayList<>();

    /**
     * A result logs as "result <value> <error>", so a success ends in "null".
     */
    private <T> Worker<T> recording(Worker<T> worker) {
        return worker.onResult(r -> got.add("result " + r.getResult() + " " + r.getError()))
                .ifCanceled(() -> got.add("canceled"));
    }

    @Test
    public void defaultFactoryWorkerDeliversValue() throws Exception {
        recording(new WorkerFactory().<String>createWorker()).supplyAsync(() -> "value").execute();
        MainLooper.idleUntil(() -> !got.isEmpty());

        assertEquals(List.of("result value null"), got);
    }

    @Test
    public void failureReachesOnResultOnMainLooper() {
        IllegalStateException thrown = new IllegalStateException();
        AtomicReference<Result<String>> result = new AtomicReference<>();
        // With DIRECT the supplier throws during execute, yet nothing arrives until idle() below.
        new WorkerFactory(MainLooper.DIRECT).<String>createWorker().supplyAsync(() -> {
            throw thrown;
        }).onResult(result::set).execute();
        assertNull(result.get());

        MainLooper.idle();
        // The error is the very instance that was thrown, not a wrapper around it.
        assertSame(thrown, result.get().getError());
    }

    @Test
    public void cancelBeforeRunCallsIfCanceledAndNotSupplier() {
        // The factory's executor only queues the work, so cancel falls between execute and the
        // run.
        ArrayDeque<Runnable> held = new ArrayDeque<>();
        Worker<String> worker = recording(new WorkerFactory(held::add).<String>createWorker())
                .supplyAsync(() -> {
                    got.add("supplied");
                    return "value";
                });
        worker.execute();
        worker.cancel();
        held.poll().run();
        MainLooper.idle();

        // Only the cancel callback fires: there is no "supplied" entry and no result entry.
        assertEquals(List.of("canceled"), got);
    }

    @Test
    public void cancelWhileRunningCallsIfCanceled() {
        Worker<Void> worker = recording(new WorkerFactory().<Void>createWorker());
        worker.supplyAsync(() -> {
            // Cancels the worker from inside its own running supplier.
            worker.cancel();
            return null;
        }).execute(MainLooper.DIRECT);
        MainLooper.idle();

        assertEquals(List.of("canceled"), got);
    }

    @Test
    public void nullSetterArgumentThrowsWithMessage() {
        try {
            new WorkerFactory().<String>createWorker().supplyAsync(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("tSupplier == null", e.getMessage());
        }
    }
}
