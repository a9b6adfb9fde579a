/*
 * Maps two inputs to one result; its method may throw any checked exception.
 */
package io.github.lorrito.libs.xtask.func;

@FunctionalInterface
public interface BiFunction <T1, T2, R> {

    R apply(T1 v1, T2 v2) throws Exception;

}
