/*
 * Public entry point for chaining background work. supplyAsync builds a task and creates a worker
 * from a shared factory over a cached thread pool. The worker receives a wrapper around the
 * caller's supplier, its result is routed into result(), and it starts immediately. The task
 * stores the latest Result and fans it out to every registered consumer. Consumers added after a
 * result arrive get it at once, and cancel actions added after cancel run at once. All chaining
 * methods go to an XtaskStageImpl built around this task.
 */
package io.github.lorrito.libs.xtask;

import android.support.annotation.NonNull;

import io.github.lorrito.libs.xtask.func.Action;
import io.github.lorrito.libs.xtask.func.BiConsumer;
import io.github.lorrito.libs.xtask.func.BiFunction;
import io.github.lorrito.libs.xtask.func.Consumer;
import io.github.lorrito.libs.xtask.func.Function;
import io.github.lorrito.libs.xtask.func.Supplier;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Xtask<T> implements XtaskStage<T>, Cancellable {

    /**
     * Shared pool used by supplyAsync without an executor and by execute(), and it also backs
     * WORKER_FACTORY.
     */
    static final Executor ASYNC_POOL = Executors.newCachedThreadPool();
    static final WorkerFactory WORKER_FACTORY = new WorkerFactory(ASYNC_POOL);

    /**
     * Rejects a null executor with NullPointerException before any work is scheduled.
     */
    static Executor screenExecutor(Executor e) {
        if (e == null)
            throw new NullPointerException();
        return e;
    }

    public static <T> Xtask<T> supplyAsync(@NonNull Supplier<T> supplier) {
        return supplyAsync(supplier, ASYNC_POOL);
    }

    public static <T> Xtask<T> supplyAsync(@NonNull Supplier<T> supplier, @NonNull Executor exec) {
        final Xtask<T> task = new Xtask<T>();

        // The worker gets no ifCanceled action, so its canceled message has no effect. Cancel
        // actions are run by Xtask.cancel itself.
        task.worker = WORKER_FACTORY.<T>createWorker().supplyAsync(new Supplier<T>() {
            @Override
            public T get() throws Exception {
                return supplier.get();
            }
        }).onResult(new Consumer<Result<T>>() {
            @Override
            public void accept(Result<T> result) throws Exception {
                // Called from WorkerImpl's handler, so it runs on the main thread.
                task.result(result);
            }
        });

        // The task is already running when the caller receives it. Consumers registered afterwards
        // still see the outcome, because onResult replays the stored result.
        task.execute(screenExecutor(exec));
        return task;
    }

    /**
     * Raw type, set by supplyAsync. cancel checks it for null.
     */
    Worker worker;

    /**
     * Once true, result() drops every later outcome, so consumers never receive a result after
     * cancel.
     */
    private boolean canceled;
    private Result<T> taskResult;

    private final ArrayList<Consumer<Result<T>>> resultConsumers = new ArrayList<>();
    private final ArrayList<Action> cancelActions = new ArrayList<>();

    private XtaskStage<T> delegate;

    Xtask() {
        canceled = false;
        delegate = new XtaskStageImpl<>(this);
    }

    void execute() {
        execute(ASYNC_POOL);
    }

    void execute(Executor exec) {
        worker.execute(exec);
    }

    /**
     * A second call replaces taskResult and notifies all consumers again. An exception from one
     * consumer is swallowed, so the remaining consumers still run.
     */
    void result(@NonNull Result<T> result) {
        if (canceled)
            return;

        taskResult = result;

        for (Consumer<Result<T>> consumer : resultConsumers) {
            try {
                consumer.accept(result);
            } catch (Exception ignore) {
            }
        }

    }

    @Override
    public void cancel() {
        // The flag is set first, so a result posted after this point is dropped by result().
        canceled = true;

        if (worker != null)
            worker.cancel();

        // Actions run in registration order. Calling cancel again runs all of them again, since
        // nothing guards against repeats.
        for (Action action : cancelActions) {
            try {
                action.run();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The consumer is stored for future results and also replayed at once if a result already
     * exists. For example, if the task finished before onResult is called, the consumer runs
     * immediately on the calling thread.
     */
    public Xtask<T> onResult(@NonNull Consumer<Result<T>> consumer) {
        Objects.checkNotNull(consumer, "consumer == null");

        resultConsumers.add(consumer);

        if (taskResult != null) {
            try {
                consumer.accept(taskResult);
            } catch (Exception ignore) {
            }
        }

        return this;
    }

    /**
     * Mirrors onResult: the action is stored for a later cancel and runs immediately if the task
     * is already canceled.
     */
    public Xtask<T> ifCanceled(@NonNull Action action) {
        Objects.checkNotNull(action, "action == null");
        cancelActions.add(action);

        if (canceled) {
            try {
                action.run();
            } catch (Exception ignore) {}
        }

        return this;
    }

    /**
     * Each chaining method here forwards to the XtaskStageImpl created in the constructor, which
     * is where the actual linking between tasks happens.
     */
    @Override
    public <U> Xtask<U> thenApplyAsync(@NonNull Function<Result<T>, U> fn) {
        return delegate.thenApplyAsync(fn);
    }

    @Override
    public <U> Xtask<U> thenApplyAsync(@NonNull Function<Result<T>, U> fn, @NonNull Executor exec) {
        return delegate.thenApplyAsync(fn, exec);
    }

    @Override
    public Xtask<Void> thenAcceptAsync(@NonNull Consumer<Result<T>> action) {
        return delegate.thenAcceptAsync(action);
    }

    @Override
    public Xtask<Void> thenAcceptAsync(@NonNull Consumer<Result<T>> action, @NonNull Executor exec) {
        return delegate.thenAcceptAsync(action, exec);
    }

    @Override
    public Xtask<Void> thenRunAsync(@NonNull Action action) {
        return delegate.thenRunAsync(action);
    }

    @Override
    public Xtask<Void> thenRunAsync(@NonNull Action action, @NonNull Executor exec) {
        return delegate.thenRunAsync(action, exec);
    }

    @Override
    public <U, V> Xtask<V> thenCombineAsync(@NonNull Xtask<U> other,
                                            @NonNull BiFunction<Result<T>, Result<U>, ? extends V> fn) {
        return delegate.thenCombineAsync(other, fn);
    }

    @Override
    public <U, V> Xtask<V> thenCombineAsync(@NonNull Xtask<U> other,
                                            @NonNull BiFunction<Result<T>, Result<U>, ? extends V> fn, @NonNull Executor exec) {
        return delegate.thenCombineAsync(other, fn, exec);
    }

    @Override
    public <U> Xtask<Void> thenAcceptBothAsync(@NonNull Xtask<U> other,
                                               @NonNull BiConsumer<Result<T>, Result<U>> action) {
        return delegate.thenAcceptBothAsync(other, action);
    }

    @Override
    public <U> Xtask<Void> thenAcceptBothAsync(@NonNull Xtask<U> other,
                                               @NonNull BiConsumer<Result<T>, Result<U>> action, @NonNull Executor exec) {
        return delegate.thenAcceptBothAsync(other, action, exec);
    }

    @Override
    public <U> Xtask<Void> runAfterBothAsync(@NonNull Xtask<U> other, @NonNull Action action) {
        return delegate.runAfterBothAsync(other, action);
    }

    @Override
    public <U> Xtask<Void> runAfterBothAsync(@NonNull Xtask<U> other, @NonNull Action action, @NonNull Executor exec) {
        return delegate.runAfterBothAsync(other, action, exec);
    }

    @Override
    public <U> Xtask<U> applyToEitherAsync(@NonNull Xtask<T> other, @NonNull Function<Result<T>, U> fn) {
        return delegate.applyToEitherAsync(other, fn);
    }

    @Override
    public <U> Xtask<U> applyToEitherAsync(@NonNull Xtask<T> other, @NonNull Function<Result<T>, U> fn, @NonNull Executor exec) {
        return delegate.applyToEitherAsync(other, fn, exec);
    }

    @Override
    public Xtask<Void> acceptEitherAsync(@NonNull Xtask<T> other, @NonNull Consumer<Result<T>> action) {
        return delegate.acceptEitherAsync(other, action);
    }

    @Override
    public Xtask<Void> acceptEitherAsync(@NonNull Xtask<T> other, @NonNull Consumer<Result<T>> action, @NonNull Executor exec) {
        return delegate.acceptEitherAsync(other, action, exec);
    }

    @Override
    public <U> Xtask<Void> runAfterEitherAsync(@NonNull Xtask<U> other, @NonNull Action action) {
        return delegate.runAfterEitherAsync(other, action);
    }

    @Override
    public <U> Xtask<Void> runAfterEitherAsync(@NonNull Xtask<U> other, @NonNull Action action, @NonNull Executor exec) {
        return delegate.runAfterEitherAsync(other, action, exec);
    }
}
