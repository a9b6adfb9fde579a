/*
 * Produces a value without input; its method may throw any checked exception.
 */
package io.github.lorrito.libs.xtask.func;

@FunctionalInterface
public interface Supplier<T> {

    T get() throws Exception;

}
