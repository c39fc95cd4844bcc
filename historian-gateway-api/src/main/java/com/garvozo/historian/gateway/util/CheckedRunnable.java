package com.garvozo.historian.gateway.util;

/**
 * Functional interface used to support executing a callback while holding a lock where the callback
 * may throw a checked Exception.
 *
 * @param <E> The exception type that may be thrown
 */
@FunctionalInterface
public interface CheckedRunnable<E extends Exception> {
    /**
     * Any E thrown here reaches the caller after the lock is released.
     */
    void run() throws E;
}
