/*
 * Checks each chaining stage of Xtask: single-input stages run after one task delivers, the Both
 * stages wait for two, and the Either stages act on whichever input delivers first and ignore the
 * other. Inputs sit on heldA and heldB while each stage runs on DIRECT, so one deliver() finishes
 * the whole chain before the assertions, and stages that return Void tasks are checked to complete
 * with a null result and a null error.
 */
package io.github.lorrito.libs.xtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each input runs on an executor that holds its work until the test runs it, so the order in which
 * the inputs deliver is the test's.
 */
@RunWith(RobolectricTestRunner.class)
public class XtaskStageTest {

    private final ArrayDeque<Runnable> heldA = new ArrayDeque<>();
    private final ArrayDeque<Runnable> heldB = new ArrayDeque<>();
    /**
     * Shared log; the tests assert its exact order.
     */
    private final List<String> got = new ArrayList<>();

    /**
     * Runs the oldest held input and then the main looper, which hands results to callbacks; an
     * empty queue makes poll() return null and the run fail, so each call must match one queued
     * input.
     */
    private static void deliver(ArrayDeque<Runnable> held) {
        held.poll().run();
        MainLooper.idle();
    }

    /** Records the Result of a step's returned task, which completes with null. */
    private void recordCompletion(Xtask<Void> task) {
        task.onResult(r -> got.add("completed " + r.getResult() + " " + r.getError()));
    }

    @Test
    public void thenApplyAsyncAppliesFnToFailure() {
        // Shadows the field got for this test.
        AtomicReference<Result<String>> got = new AtomicReference<>();
        // The function receives the failed Result itself and still runs, turning the error into a
        // value.
        Xtask.<String>supplyAsync(() -> {
            throw new IllegalStateException("broken");
        }, MainLooper.DIRECT).thenApplyAsync(r -> "saw " + r.getError().getMessage(), MainLooper.DIRECT)
                .onResult(got::set);
        MainLooper.idle();

        assertEquals("saw broken", got.get().getResult());
    }

    @Test
    public void thenAcceptAsyncTaskCompletesSoNextStepRuns() {
        // "next" appears only if the accept stage's task completes.
        Xtask.supplyAsync(() -> "a", MainLooper.DIRECT)
                .thenAcceptAsync(r -> got.add("accepted " + r.getResult()), MainLooper.DIRECT)
                .thenRunAsync(() -> got.add("next"), MainLooper.DIRECT);
        MainLooper.idle();

        assertEquals(List.of("accepted a", "next"), got);
    }

    @Test
    public void thenRunAsyncRunsAfterDeliveryAndCompletes() {
        Xtask<String> up = Xtask.supplyAsync(() -> "a", heldA::add);
        recordCompletion(up.thenRunAsync(() -> got.add("ran"), MainLooper.DIRECT));
        MainLooper.idle();
        // Idling alone delivers nothing while the input is still held.
        assertEquals(List.of(), got);

        deliver(heldA);
        // The action runs before its task completes.
        assertEquals(List.of("ran", "completed null null"), got);
    }

    @Test
    public void thenCombineAsyncGetsBothWhenOtherDeliversFirst() {
        Xtask<String> a = Xtask.supplyAsync(() -> "a", heldA::add);
        Xtask<Integer> b = Xtask.supplyAsync(() -> 2, heldB::add);
        AtomicReference<Result<String>> combined = new AtomicReference<>();
        a.thenCombineAsync(b, (ra, rb) -> ra.getResult() + rb.getResult(), MainLooper.DIRECT)
                .onResult(combined::set);
        // With only b delivered, the combine waits.
        deliver(heldB);
        assertNull(combined.get());

        deliver(heldA);
        // "a" + 2 concatenates to "a2".
        assertEquals("a2", combined.get().getResult());
    }

    @Test
    public void thenAcceptBothAsyncGetsBothWhenThisDeliversFirst() {
        Xtask<String> a = Xtask.supplyAsync(() -> "a", heldA::add);
        Xtask<Integer> b = Xtask.supplyAsync(() -> 2, heldB::add);
        recordCompletion(a.thenAcceptBothAsync(b, (ra, rb) -> got.add(ra.getResult() + rb.getResult()),
                MainLooper.DIRECT));
        deliver(heldA);
        // The stage waits here too, though this task delivered first.
        assertEquals(List.of(), got);

        deliver(heldB);
        assertEquals(List.of("a2", "completed null null"), got);
    }

    @Test
    public void runAfterBothAsyncWaitsForBoth() {
        Xtask<String> a = Xtask.supplyAsync(() -> "a", heldA::add);
        Xtask<Integer> b = Xtask.supplyAsync(() -> 2, heldB::add);
        recordCompletion(a.runAfterBothAsync(b, () -> got.add("ran"), MainLooper.DIRECT));
        deliver(heldA);
        assertEquals(List.of(), got);

        deliver(heldB);
        // The action runs only after the second input, and no value is passed to it.
        assertEquals(List.of("ran", "completed null null"), got);
    }

    @Test
    public void applyToEitherAsyncTakesFirstAndDropsLater() {
        Xtask<String> a = Xtask.supplyAsync(() -> "a", heldA::add);
        Xtask<String> b = Xtask.supplyAsync(() -> "b", heldB::add);
        a.applyToEitherAsync(b, r -> "applied " + r.getResult(), MainLooper.DIRECT)
                .onResult(r -> got.add(r.getResult()));
        deliver(heldA);
        // The later input adds no second entry.
        deliver(heldB);

        assertEquals(List.of("applied a"), got);
    }

    @Test
    public void acceptEitherAsyncTakesOtherWhenItDeliversFirst() {
        Xtask<String> a = Xtask.supplyAsync(() -> "a", heldA::add);
        Xtask<String> b = Xtask.supplyAsync(() -> "b", heldB::add);
        recordCompletion(a.acceptEitherAsync(b, r -> got.add("accepted " + r.getResult()), MainLooper.DIRECT));
        deliver(heldB);
        deliver(heldA);

        // b wins; a's later delivery is ignored.
        assertEquals(List.of("accepted b", "completed null null"), got);
    }

    @Test
    public void runAfterEitherAsyncRunsOnceForTasksOfOtherTypes() {
        Xtask<String> a = Xtask.supplyAsync(() -> "a", heldA::add);
        // The inputs differ in type; the action takes no input, so that is allowed, and it runs
        // once.
        Xtask<Integer> b = Xtask.supplyAsync(() -> 2, heldB::add);
        recordCompletion(a.runAfterEitherAsync(b, () -> got.add("ran"), MainLooper.DIRECT));
        deliver(heldB);
        deliver(heldA);

        assertEquals(List.of("ran", "completed null null"), got);
    }
}
