/*
 * Two-argument callback returning nothing; its method may throw any checked exception.
 */
package io.github.lorrito.libs.xtask.func;

@FunctionalInterface
public interface BiConsumer<T1, T2> {

    void accept(T1 v1, T2 v2) throws Exception;

}
