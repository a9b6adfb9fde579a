/*
 * Declares a single cancel operation, shared by workers and tasks.
 */
package io.github.lorrito.libs.xtask;

public interface Cancellable {
    void cancel();
}
