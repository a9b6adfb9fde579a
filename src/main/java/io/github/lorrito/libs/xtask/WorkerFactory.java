/*
 * Creates workers that all share the executor chosen at construction, which they use when execute
 * is called without an argument.
 */
package io.github.lorrito.libs.xtask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class WorkerFactory implements Worker.Factory {

    private final Executor executor;

    /**
     * Use Executors.newCachedThreadPool() as the default executor
     */
    public WorkerFactory() {
        executor = Executors.newCachedThreadPool();
    }

    public WorkerFactory(Executor defaultExecutor) {
        executor = defaultExecutor;
    }

    @Override
    public <T> Worker<T> createWorker() {
        // Each call returns a new, independent worker bound to the same executor.
        return new WorkerImpl<T>(executor);
    }
}
