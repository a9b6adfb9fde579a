/*
 * Argument-less, result-less callback whose single method may throw any checked exception.
 */
package io.github.lorrito.libs.xtask.func;

@FunctionalInterface
public interface Action {

    void run() throws Exception;

}
