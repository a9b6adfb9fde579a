/*
 * Maps one input to a result; its method may throw any checked exception.
 */
package io.github.lorrito.libs.xtask.func;

@FunctionalInterface
public interface Function<T, R> {

    R apply(T v) throws Exception;

}
