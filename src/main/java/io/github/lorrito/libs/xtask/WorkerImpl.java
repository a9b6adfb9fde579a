/*
 * Runs a supplier on an executor and delivers its outcome on the main thread. execute wraps the
 * current supplier in a WorkerTask, which runs on an executor thread and checks a cancel flag both
 * before and after calling the supplier. The task then posts a success, failure or canceled
 * message to a Handler bound to the main Looper. The handler calls success, failure or canceled,
 * which pass the outcome to the registered consumer or cancel action and log any exception it
 * throws. The setters must be called before execute, because the task captures the supplier at
 * that moment.
 */
package io.github.lorrito.libs.xtask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import io.github.lorrito.libs.xtask.func.Action;
import io.github.lorrito.libs.xtask.func.Consumer;
import io.github.lorrito.libs.xtask.func.Supplier;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

class WorkerImpl<T> implements Worker<T> {
    private static final String TAG = "WorkerImpl";

    /**
     * The three codes only need to differ from one another, since handleMessage switches on them.
     */
    private static final int MSG_ON_SUCCESS = 63;
    private static final int MSG_ON_FAILURE = 354;
    private static final int MSG_ON_CANCELED = 621;

    private final Executor executor;
    private final Handler handler;

    /**
     * Holds the task from the most recent execute call and stays null until execute runs, so a
     * cancel before execute does nothing.
     */
    private WorkerTask workerTask;

    private Supplier<T> tSupplier;
    private Consumer<Result<T>> resultConsumer;
    private Action cancelAction;

    WorkerImpl(Executor executor) {
        super();
        this.executor = executor;
        // The handler is tied to the main Looper, so callbacks reach the main thread whichever
        // thread created the worker.
        handler = new WorkerHandler<>(this);
    }

    @Override
    public Worker<T> supplyAsync(Supplier<T> supplier) {
        tSupplier = Objects.checkNotNull(supplier, "tSupplier == null");
        return this;
    }

    @Override
    public Worker<T> onResult(Consumer<Result<T>> consumer) {
        resultConsumer = Objects.checkNotNull(consumer, "consumer == null");
        return this;
    }

    @Override
    public Worker<T> ifCanceled(Action action) {
        cancelAction = Objects.checkNotNull(action, "action == null");
        return this;
    }

    @Override
    public void execute() {
        execute(executor);
    }

    @Override
    public void execute(Executor exec) {
        // Each call builds a new task around the current supplier and replaces workerTask. Calling
        // execute twice runs the supplier twice, and cancel then reaches only the second task.
        exec.execute(workerTask = new WorkerTask<T>(handler, tSupplier));
    }

    @Override
    public void cancel() {
        if (workerTask != null) {
            workerTask.cancel();
        }
    }

    /**
     * Runs on the main thread through WorkerHandler. With no action set, the cancellation is
     * silently dropped. An exception from the action is logged rather than rethrown.
     */
    private void canceled() {
        if (cancelAction != null) {
            try {
                cancelAction.run();
            } catch (Exception e) {
                loge(e);
            }
        }
    }

    /**
     * Wraps the throwable in an error Result. With no consumer set, the outcome is discarded.
     */
    private void failure(Throwable throwable) {
        if (resultConsumer != null) {
            try {
                resultConsumer.accept(Result.<T>error(throwable));
            } catch (Exception e) {
                loge(e);
            }
        }
    }

    private void success(T t) {
        if (resultConsumer != null) {
            try {
                resultConsumer.accept(Result.result(t));
            } catch (Exception e) {
                loge(e);
            }
        }
    }

    private void loge(Exception e) {
        Log.e(TAG, "An error occurred: ", e);
    }

    /**
     * Static nested class, so its only link to the worker is the explicit field.
     */
    private static class WorkerHandler<U> extends Handler {

        private final WorkerImpl<U> worker;

        private WorkerHandler(WorkerImpl<U> worker) {
            super(Looper.getMainLooper());
            this.worker = worker;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A code other than the three known ones matches no case and is ignored.
            switch (msg.what) {
                case MSG_ON_SUCCESS:
                    // obj is the value, possibly null, that WorkerTask posted with MSG_ON_SUCCESS.
                    worker.success((U) msg.obj);
                    break;
                case MSG_ON_FAILURE:
                    worker.failure((Throwable) msg.obj);
                    break;
                case MSG_ON_CANCELED:
                    worker.canceled();
                    break;
            }
        }
    }

    /**
     * Runs on an executor thread, while cancel usually comes from another thread. The
     * AtomicBoolean makes the flag written by cancel visible to run.
     */
    private static class WorkerTask<U> implements Runnable, Cancellable {

        private final AtomicBoolean canceled;
        private final Handler handler;
        private final Supplier<U> supplier;

        private WorkerTask(Handler handler, Supplier<U> supplier) {
            this.handler = handler;
            this.supplier = supplier;
            this.canceled = new AtomicBoolean(false);
        }

        @Override
        public void cancel() {
            canceled.set(true);
        }

        @Override
        public void run() {
            // Canceled before the executor started the task, so the supplier is never called.
            if (canceled.get()) {
                handler.sendEmptyMessage(MSG_ON_CANCELED);
                return;
            }

            U u;
            try {
                u = supplier.get();
            } catch (Exception e) {
                handler.obtainMessage(MSG_ON_FAILURE, e).sendToTarget();
                return;
            }

            // Cancel may arrive while the supplier is running. In that case the computed value is
            // dropped and only MSG_ON_CANCELED is sent. A cancel that lands after this check still
            // lets the success message go out.
            if (canceled.get()) {
                handler.sendEmptyMessage(MSG_ON_CANCELED);
            } else {
                handler.obtainMessage(MSG_ON_SUCCESS, u).sendToTarget();
            }
        }
    }

}
