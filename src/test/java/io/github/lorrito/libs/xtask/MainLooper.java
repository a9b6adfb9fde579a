package io.github.lorrito.libs.xtask;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * Test helper: results reach the caller on the main looper, which Robolectric only runs when asked.
 */
final class MainLooper {

    /** Runs each task on the calling thread, so that one idle() delivers everything. */
    static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private MainLooper() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }
}
