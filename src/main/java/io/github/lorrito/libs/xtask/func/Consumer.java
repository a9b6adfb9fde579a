/*
 * One-argument callback returning nothing; its method may throw any checked exception.
 */
package io.github.lorrito.libs.xtask.func;

@FunctionalInterface
public interface Consumer<T> {

    void accept(T v) throws Exception;

}
