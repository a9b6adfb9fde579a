/*
 * Builds follow-on tasks for an Xtask. Each stage method creates a new Xtask and returns it at
 * once, then waits for the source task (or for two tasks) to deliver a Result. When the Result
 * arrives, it builds a worker from Xtask.WORKER_FACTORY that runs the caller's function, stores
 * that worker on the new task, and forwards the worker's Result into it. It then executes the new
 * task on the caller's executor, filtered through Xtask.screenExecutor. Overloads without an
 * executor use Xtask.ASYNC_POOL, and a cancel listener links the source tasks to the derived one.
 */
package io.github.lorrito.libs.xtask;

import android.support.annotation.NonNull;

import io.github.lorrito.libs.xtask.func.Action;
import io.github.lorrito.libs.xtask.func.BiConsumer;
import io.github.lorrito.libs.xtask.func.BiFunction;
import io.github.lorrito.libs.xtask.func.Consumer;
import io.github.lorrito.libs.xtask.func.Function;
import io.github.lorrito.libs.xtask.func.Supplier;

import java.util.concurrent.Executor;

class XtaskStageImpl<T> implements XtaskStage<T> {
    /**
     * The source task that every stage method listens to; fixed at construction and shared by all
     * stages built from this object.
     */
    private final Xtask<T> thisXtask;

    public XtaskStageImpl(Xtask<T> thisXtask) {
        this.thisXtask = thisXtask;
    }

    @Override
    public <U> Xtask<U> thenApplyAsync(@NonNull final Function<Result<T>, U> fn) {
        // Same as the two-argument form, with Xtask.ASYNC_POOL as the executor.
        return thenApplyAsync(fn, Xtask.ASYNC_POOL);
    }

    @Override
    public <U> Xtask<U> thenApplyAsync(@NonNull final Function<Result<T>, U> fn, @NonNull final Executor exec) {
        // The derived task has no worker yet; its worker is only created inside the result
        // callback below, after the source has delivered.
        final Xtask<U> xtask = new Xtask<>();
        // The whole Result of the source, not just a value, is handed to fn, so fn decides what to
        // do with the source's outcome.
        thisXtask.onResult(new Consumer<Result<T>>() {
            @Override
            public void accept(final Result<T> result) throws Exception {
                // The worker is stored on the derived task first and the task is executed only
                // afterwards, at the end of this callback.
                xtask.worker = Xtask.WORKER_FACTORY.<U>createWorker()
                        .supplyAsync(new Supplier<U>() {
                            @Override
                            public U get() throws Exception {
                                // Whatever fn returns becomes the value of the worker's Result.
                                return fn.apply(result);
                            }
                        })
                        .onResult(new Consumer<Result<U>>() {
                            @Override
                            public void accept(Result<U> uResult) throws Exception {
                                // Copies the worker's outcome into the derived task, so listeners
                                // on the derived task see fn's outcome rather than the source's.
                                xtask.result(uResult);
                            }
                        });
                // The executor the caller passed is not used directly; it first goes through
                // Xtask.screenExecutor.
                xtask.execute(Xtask.screenExecutor(exec));
            }
        }).ifCanceled(new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        });
        return xtask;
    }

    @Override
    public Xtask<Void> thenAcceptAsync(@NonNull final Consumer<Result<T>> action) {
        // Defaults the executor to Xtask.ASYNC_POOL.
        return thenAcceptAsync(action, Xtask.ASYNC_POOL);
    }

    @Override
    public Xtask<Void> thenAcceptAsync(@NonNull final Consumer<Result<T>> action, @NonNull final Executor exec) {
        final Xtask<Void> xtask = new Xtask<>();
        thisXtask.onResult(new Consumer<Result<T>>() {
            @Override
            public void accept(final Result<T> result) throws Exception {
                xtask.worker = Xtask.WORKER_FACTORY.<Void>createWorker()
                        .supplyAsync(new Supplier<Void>() {
                            @Override
                            public Void get() throws Exception {
                                // The consumer's effect is the point; the supplier returns null,
                                // so the derived task's Result<Void> only carries completion or
                                // failure.
                                action.accept(result);
                                return null;
                            }
                        })
                        .onResult(new Consumer<Result<Void>>() {
                            @Override
                            public void accept(Result<Void> voidResult) throws Exception {
                                xtask.result(voidResult);
                            }
                        });
                xtask.execute(Xtask.screenExecutor(exec));
            }
        }).ifCanceled(new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        });
        return xtask;
    }

    @Override
    public Xtask<Void> thenRunAsync(@NonNull final Action action) {
        // Defaults the executor to Xtask.ASYNC_POOL.
        return thenRunAsync(action, Xtask.ASYNC_POOL);
    }

    @Override
    public Xtask<Void> thenRunAsync(@NonNull final Action action, @NonNull final Executor exec) {
        final Xtask<Void> xtask = new Xtask<>();
        thisXtask.onResult(new Consumer<Result<T>>() {
            @Override
            public void accept(final Result<T> result) throws Exception {
                xtask.worker = Xtask.WORKER_FACTORY.<Void>createWorker()
                        .supplyAsync(new Supplier<Void>() {
                            @Override
                            public Void get() throws Exception {
                                // The source's Result is received but never read; the action runs
                                // only because the source has finished.
                                action.run();
                                return null;
                            }
                        })
                        .onResult(new Consumer<Result<Void>>() {
                            @Override
                            public void accept(Result<Void> voidResult) throws Exception {
                                xtask.result(voidResult);
                            }
                        });
                xtask.execute(Xtask.screenExecutor(exec));
            }
        }).ifCanceled(new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        });
        return xtask;
    }

    @Override
    public <U, V> Xtask<V> thenCombineAsync(@NonNull final Xtask<U> other, @NonNull final BiFunction<Result<T>, Result<U>, ? extends V> fn) {
        // Defaults the executor to Xtask.ASYNC_POOL.
        return thenCombineAsync(other, fn, Xtask.ASYNC_POOL);
    }

    @Override
    public <U, V> Xtask<V> thenCombineAsync(@NonNull final Xtask<U> other, @NonNull final BiFunction<Result<T>, Result<U>, ? extends V> fn, @NonNull final Executor exec) {
        final Xtask<V> xtask = new Xtask<>();
        // The operator instance is not kept in a variable; it stays reachable through the
        // listeners it registers on both tasks, which lock on it.
        new TaskBothOperator<>(thisXtask, other, new TaskBothOperator.Callback<T, U>() {
            @Override
            public void onResult(final Result<T> result1, final Result<U> result2) {
                xtask.worker = Xtask.WORKER_FACTORY.<V>createWorker()
                        .supplyAsync(new Supplier<V>() {
                            @Override
                            public V get() throws Exception {
                                // The arguments keep a fixed order: this task's Result first, the
                                // other task's second, whichever finished first.
                                return fn.apply(result1, result2);
                            }
                        })
                        .onResult(new Consumer<Result<V>>() {
                            @Override
                            public void accept(Result<V> vResult) throws Exception {
                                xtask.result(vResult);
                            }
                        });
                xtask.execute(Xtask.screenExecutor(exec));
            }
        });
        // One action is shared by both sources, so cancelling either one cancels the combined
        // task; if both are cancelled, xtask.cancel runs twice.
        Action cancelAction = new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        };
        thisXtask.ifCanceled(cancelAction);
        other.ifCanceled(cancelAction);
        return xtask;
    }

    @Override
    public <U> Xtask<Void> thenAcceptBothAsync(@NonNull final Xtask<U> other, @NonNull final BiConsumer<Result<T>, Result<U>> action) {
        // Defaults the executor to Xtask.ASYNC_POOL.
        return thenAcceptBothAsync(other, action, Xtask.ASYNC_POOL);
    }

    @Override
    public <U> Xtask<Void> thenAcceptBothAsync(@NonNull final Xtask<U> other, @NonNull final BiConsumer<Result<T>, Result<U>> action, @NonNull final Executor exec) {
        final Xtask<Void> xtask = new Xtask<>();
        // Same join as thenCombineAsync, but the action's return is dropped and the derived task
        // completes with a null value.
        new TaskBothOperator<>(thisXtask, other, new TaskBothOperator.Callback<T, U>() {
            @Override
            public void onResult(final Result<T> result1, final Result<U> result2) {
                xtask.worker = Xtask.WORKER_FACTORY.<Void>createWorker()
                        .supplyAsync(new Supplier<Void>() {
                            @Override
                            public Void get() throws Exception {
                                action.accept(result1, result2);
                                return null;
                            }
                        })
                        .onResult(new Consumer<Result<Void>>() {
                            @Override
                            public void accept(Result<Void> voidResult) throws Exception {
                                xtask.result(voidResult);
                            }
                        });
                xtask.execute(Xtask.screenExecutor(exec));
            }
        });
        // Both sources share this action, so cancelling either one cancels the derived task.
        Action cancelAction = new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        };
        thisXtask.ifCanceled(cancelAction);
        other.ifCanceled(cancelAction);
        return xtask;
    }

    @Override
    public <U> Xtask<Void> runAfterBothAsync(@NonNull final Xtask<U> other, @NonNull final Action action) {
        // Defaults the executor to Xtask.ASYNC_POOL.
        return runAfterBothAsync(other, action, Xtask.ASYNC_POOL);
    }

    @Override
    public <U> Xtask<Void> runAfterBothAsync(@NonNull final Xtask<U> other, @NonNull final Action action, @NonNull final Executor exec) {
        final Xtask<Void> xtask = new Xtask<>();
        // Waits for both tasks, but the two Results are discarded; only their arrival triggers the
        // action.
        new TaskBothOperator<>(thisXtask, other, new TaskBothOperator.Callback<T, U>() {
            @Override
            public void onResult(Result<T> result1, Result<U> result2) {
                xtask.worker = Xtask.WORKER_FACTORY.<Void>createWorker()
                        .supplyAsync(new Supplier<Void>() {
                            @Override
                            public Void get() throws Exception {
                                action.run();
                                return null;
                            }
                        })
                        .onResult(new Consumer<Result<Void>>() {
                            @Override
                            public void accept(Result<Void> voidResult) throws Exception {
                                xtask.result(voidResult);
                            }
                        });
                xtask.execute(Xtask.screenExecutor(exec));
            }
        });
        Action cancelAction = new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        };
        thisXtask.ifCanceled(cancelAction);
        other.ifCanceled(cancelAction);
        return xtask;
    }

    @Override
    public <U> Xtask<U> applyToEitherAsync(@NonNull final Xtask<T> other, @NonNull final Function<Result<T>, U> fn) {
        // Defaults the executor to Xtask.ASYNC_POOL.
        return applyToEitherAsync(other, fn, Xtask.ASYNC_POOL);
    }

    @Override
    public <U> Xtask<U> applyToEitherAsync(@NonNull final Xtask<T> other, @NonNull final Function<Result<T>, U> fn, @NonNull final Executor exec) {
        final Xtask<U> xtask = new Xtask<>();
        // Both tasks must have the same type T because either one's Result may be the one handed
        // to fn; the later Result is dropped.
        new TaskEitherOperator<>(thisXtask, other, new TaskEitherOperator.Callback<T>() {
            @Override
            public void onResult(final Result<T> result) {
                xtask.worker = Xtask.WORKER_FACTORY.<U>createWorker()
                        .supplyAsync(new Supplier<U>() {
                            @Override
                            public U get() throws Exception {
                                return fn.apply(result);
                            }
                        })
                        .onResult(new Consumer<Result<U>>() {
                            @Override
                            public void accept(Result<U> uResult) throws Exception {
                                xtask.result(uResult);
                            }
                        });
                xtask.execute(Xtask.screenExecutor(exec));
            }
        });
        // Only this task's cancellation is linked; cancelling the other task does not cancel the
        // derived one.
        thisXtask.ifCanceled(new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        });
        return xtask;
    }

    @Override
    public Xtask<Void> acceptEitherAsync(@NonNull final Xtask<T> other, @NonNull final Consumer<Result<T>> action) {
        // Defaults the executor to Xtask.ASYNC_POOL.
        return acceptEitherAsync(other, action, Xtask.ASYNC_POOL);
    }

    @Override
    public Xtask<Void> acceptEitherAsync(@NonNull final Xtask<T> other, @NonNull final Consumer<Result<T>> action, @NonNull final Executor exec) {
        final Xtask<Void> xtask = new Xtask<>();
        // Whichever task delivers first supplies the Result given to the action.
        new TaskEitherOperator<>(thisXtask, other, new TaskEitherOperator.Callback<T>() {
            @Override
            public void onResult(final Result<T> result) {
                xtask.worker = Xtask.WORKER_FACTORY.<Void>createWorker()
                        .supplyAsync(new Supplier<Void>() {
                            @Override
                            public Void get() throws Exception {
                                action.accept(result);
                                return null;
                            }
                        })
                        .onResult(new Consumer<Result<Void>>() {
                            @Override
                            public void accept(Result<Void> voidResult) throws Exception {
                                xtask.result(voidResult);
                            }
                        });
                xtask.execute(Xtask.screenExecutor(exec));
            }
        });
        // As in applyToEitherAsync, only this task's cancellation reaches the derived task.
        thisXtask.ifCanceled(new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        });
        return xtask;
    }

    @Override
    public <U> Xtask<Void> runAfterEitherAsync(@NonNull final Xtask<U> other, @NonNull final Action action) {
        // Defaults the executor to Xtask.ASYNC_POOL.
        return runAfterEitherAsync(other, action, Xtask.ASYNC_POOL);
    }

    @Override
    public <U> Xtask<Void> runAfterEitherAsync(@NonNull final Xtask<U> other, @NonNull final Action action, @NonNull final Executor exec) {
        final Xtask<Void> xtask = new Xtask<>();
        // TaskEitherOperator2 is used because the other task may have a different type U; no
        // Result is passed on, so the types never have to match.
        new TaskEitherOperator2<>(thisXtask, other, new TaskEitherOperator2.Callback() {
            @Override
            public void onResult() {
                xtask.worker = Xtask.WORKER_FACTORY.<Void>createWorker()
                        .supplyAsync(new Supplier<Void>() {
                            @Override
                            public Void get() throws Exception {
                                action.run();
                                return null;
                            }
                        })
                        .onResult(new Consumer<Result<Void>>() {
                            @Override
                            public void accept(Result<Void> voidResult) throws Exception {
                                xtask.result(voidResult);
                            }
                        });
                xtask.execute(Xtask.screenExecutor(exec));
            }
        });
        // Cancelling the other task does not cancel the derived one; only this task's cancellation
        // is linked.
        thisXtask.ifCanceled(new Action() {
            @Override
            public void run() throws Exception {
                xtask.cancel();
            }
        });
        return xtask;
    }

    // Calls back once both tasks have delivered a result.
    private static class TaskBothOperator<T1, T2> {
        /**
         * Holds the first Result to arrive until its partner comes; null means "not yet
         * delivered", so a task that delivered a null Result would still count as pending.
         */
        private Result<T1> result1;
        private Result<T2> result2;

        private TaskBothOperator(Xtask<T1> t1Xtask, Xtask<T2> t2Xtask, final Callback<T1, T2> callback) {
            t1Xtask.onResult(new Consumer<Result<T1>>() {
                @Override
                public void accept(Result<T1> t1Result) throws Exception {
                    // The check and the store happen under one lock on the operator. Without it,
                    // two tasks finishing at once could each find the other's field null, both
                    // store, and the callback would never run.
                    synchronized (TaskBothOperator.this) {
                        if (result2 != null) {
                            // Trace: t2 delivers first and result1 is null, so result2 is stored;
                            // then t1 delivers, finds result2 set and calls back with (t1Result,
                            // result2). The second Result is passed straight through and never
                            // stored.
                            callback.onResult(t1Result, result2);
                        } else {
                            result1 = t1Result;
                        }
                    }
                }
            });
            t2Xtask.onResult(new Consumer<Result<T2>>() {
                @Override
                public void accept(Result<T2> t2Result) throws Exception {
                    synchronized (TaskBothOperator.this) {
                        // Mirror of the first listener: a stored result1 means t1 already
                        // finished, so this arrival completes the pair.
                        if (result1 != null) {
                            callback.onResult(result1, t2Result);
                        } else {
                            result2 = t2Result;
                        }
                    }
                }
            });
        }

        /**
         * Receives both Results in (first task, second task) order, called while the operator's
         * lock is held.
         */
        public interface Callback<T1, T2> {
            void onResult(Result<T1> result1, Result<T2> result2);
        }
    }

    // Calls back only with the first result delivered by either task.
    private static class TaskEitherOperator<T> {
        /**
         * Set once the callback has run; read and written only under the operator's monitor.
         */
        private boolean finish = false;

        TaskEitherOperator(Xtask<T> xtask1, Xtask<T> xtask2, final Callback<T> callback) {
            // Example: if xtask2 delivers first, the callback gets xtask2's Result and finish
            // becomes true; when xtask1 delivers later, the check fails and its Result is dropped.
            xtask1.onResult(new Consumer<Result<T>>() {
                @Override
                public void accept(Result<T> result) throws Exception {
                    synchronized (TaskEitherOperator.this) {
                        // The callback runs inside the lock and finish is set right after it, so a
                        // concurrent second arrival waits on the lock and then sees finish as
                        // true.
                        if (!finish) {
                            callback.onResult(result);
                            finish = true;
                        }
                    }
                }
            });
            xtask2.onResult(new Consumer<Result<T>>() {
                @Override
                public void accept(Result<T> result) throws Exception {
                    synchronized (TaskEitherOperator.this) {
                        if (!finish) {
                            callback.onResult(result);
                            finish = true;
                        }
                    }
                }
            });
        }

        /**
         * Called with the Result of whichever task delivered first.
         */
        public interface Callback<T> {
            void onResult(Result<T> result);
        }
    }

    // Like TaskEitherOperator, but for tasks of different types and without passing the result on.
    private static class TaskEitherOperator2<T, U> {
        /**
         * Same guard as TaskEitherOperator: false until the first delivery triggers the callback.
         */
        private boolean finish = false;

        /**
         * The Callback takes no arguments, so the two tasks may have unrelated types T and U.
         */
        TaskEitherOperator2(Xtask<T> xtask1, Xtask<U> xtask2, final Callback callback) {
            xtask1.onResult(new Consumer<Result<T>>() {
                @Override
                public void accept(Result<T> result) throws Exception {
                    synchronized (TaskEitherOperator2.this) {
                        if (!finish) {
                            // Only the fact that one task finished is reported; the Result value
                            // is ignored.
                            callback.onResult();
                            finish = true;
                        }
                    }
                }
            });
            xtask2.onResult(new Consumer<Result<U>>() {
                @Override
                public void accept(Result<U> result) throws Exception {
                    synchronized (TaskEitherOperator2.this) {
                        if (!finish) {
                            // A later arrival from the other task finds finish already true and
                            // does nothing.
                            callback.onResult();
                            finish = true;
                        }
                    }
                }
            });
        }

        /**
         * Called with no arguments once either task has delivered.
         */
        public interface Callback {
            void onResult();
        }
    }
}
