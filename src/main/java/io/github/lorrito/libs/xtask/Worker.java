/*
 * Builder-style contract for one background job: a supplier, a result consumer and a cancel action
 * are set, each setter returning the worker for chaining. The job then runs through execute on a
 * default or a given executor.
 */
package io.github.lorrito.libs.xtask;

import io.github.lorrito.libs.xtask.func.Action;
import io.github.lorrito.libs.xtask.func.Consumer;
import io.github.lorrito.libs.xtask.func.Supplier;

import java.util.concurrent.Executor;

public interface Worker<T> extends Cancellable {

    Worker<T> supplyAsync(Supplier<T> supplier);

    Worker<T> onResult(Consumer<Result<T>> consumer);

    Worker<T> ifCanceled(Action action);

    void execute();

    void execute(Executor exec);

    public interface Factory {
        <U> Worker<U> createWorker();
    }

}
