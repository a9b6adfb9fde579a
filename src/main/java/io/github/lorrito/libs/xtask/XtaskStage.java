/*
 * Declares the chaining operations of a task, each returning a new Xtask. The operations apply a
 * function, accept a Result, or run an action after this task. They also combine with, accept both
 * of, or run after both this task and another one. The remaining Either forms take a second task
 * alongside this one. Every operation comes as a pair, one overload with an Executor and one
 * without. Callbacks receive Result wrappers rather than raw values, so they can see either a
 * value or an error.
 */
package io.github.lorrito.libs.xtask;

import android.support.annotation.NonNull;

import io.github.lorrito.libs.xtask.func.Action;
import io.github.lorrito.libs.xtask.func.BiConsumer;
import io.github.lorrito.libs.xtask.func.BiFunction;
import io.github.lorrito.libs.xtask.func.Consumer;
import io.github.lorrito.libs.xtask.func.Function;

import java.util.concurrent.Executor;

public interface XtaskStage<T> {

    <U> Xtask<U> thenApplyAsync(@NonNull Function<Result<T>, U> fn);

    <U> Xtask<U> thenApplyAsync(@NonNull Function<Result<T>, U> fn, @NonNull Executor exec);

    /**
     * Accept and run forms produce no value, so the task they return is typed Void.
     */
    Xtask<Void> thenAcceptAsync(@NonNull Consumer<Result<T>> action);

    Xtask<Void> thenAcceptAsync(@NonNull Consumer<Result<T>> action, @NonNull Executor exec);

    /**
     * The action takes no argument, so it cannot inspect this task's Result.
     */
    Xtask<Void> thenRunAsync(@NonNull Action action);

    /**
     * The Executor overloads let the caller choose where the follow-up work runs instead of using
     * the default.
     */
    Xtask<Void> thenRunAsync(@NonNull Action action, @NonNull Executor exec);

    <U, V> Xtask<V> thenCombineAsync(@NonNull Xtask<U> other, @NonNull BiFunction<Result<T>, Result<U>, ? extends V> fn);

    <U, V> Xtask<V> thenCombineAsync(@NonNull Xtask<U> other, @NonNull BiFunction<Result<T>, Result<U>, ? extends V> fn,
                                     @NonNull Executor exec);

    <U> Xtask<Void> thenAcceptBothAsync(@NonNull Xtask<U> other, @NonNull BiConsumer<Result<T>, Result<U>> action);

    <U> Xtask<Void> thenAcceptBothAsync(@NonNull Xtask<U> other, @NonNull BiConsumer<Result<T>, Result<U>> action,
                                        @NonNull Executor exec);

    <U> Xtask<Void> runAfterBothAsync(@NonNull Xtask<U> other, @NonNull Action action);

    <U> Xtask<Void> runAfterBothAsync(@NonNull Xtask<U> other, @NonNull Action action, @NonNull Executor exec);

    <U> Xtask<U> applyToEitherAsync(@NonNull Xtask<T> other, @NonNull Function<Result<T>, U> fn);

    <U> Xtask<U> applyToEitherAsync(@NonNull Xtask<T> other, @NonNull Function<Result<T>, U> fn,
                                    @NonNull Executor exec);

    /**
     * other must have the same type T as this task, because one Consumer<Result<T>> has to accept
     * the Result of either task. runAfterEither drops this constraint, since its Action sees no
     * Result.
     */
    Xtask<Void> acceptEitherAsync(@NonNull Xtask<T> other, @NonNull Consumer<Result<T>> action);

    Xtask<Void> acceptEitherAsync(@NonNull Xtask<T> other, @NonNull Consumer<Result<T>> action, @NonNull Executor exec);

    <U> Xtask<Void> runAfterEitherAsync(@NonNull Xtask<U> other, @NonNull Action action);

    <U> Xtask<Void> runAfterEitherAsync(@NonNull Xtask<U> other, @NonNull Action action,
                                        @NonNull Executor exec);

}
