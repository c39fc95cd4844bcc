package com.garvozo.historian.gateway.util;

/**
 * Functional interface used to support executing a callback while holding a lock where the callback
 * may throw a checked Exception.
 *
 * @param <T> The type of the return value from the action
 * @param <E> The exception type that may be thrown
 */
@FunctionalInterface
public interface CheckedSupplier<T, E extends Exception> {
    /**
     * Null is fine for blocking helpers, but the tryWith helpers reject it.
     */
    T get() throws E;
}
