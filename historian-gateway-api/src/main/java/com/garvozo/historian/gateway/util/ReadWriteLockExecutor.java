package com.garvozo.historian.gateway.util;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Customized wrapper around a {@link java.util.concurrent.locks.ReentrantReadWriteLock ReentrantReadWriteLock} object that
 * simplifies acquiring and releasing locks by running callbacks while the lock is held.
 */
public class ReadWriteLockExecutor {
    /**
     * The lock is reentrant: a thread holding the write lock may also take the read lock. A thread
     * holding only the read lock that asks for the write lock blocks forever, so never call a
     * write helper from inside a read-lock action.
     */
    private final ReentrantReadWriteLock lock;

    public ReadWriteLockExecutor() {
        // Defaults to a non-fair lock.
        this(false);
    }

    public ReadWriteLockExecutor(boolean fair) {
        // A fair lock grants access roughly in arrival order, trading throughput for less
        // starvation.
        this(new ReentrantReadWriteLock(fair));
    }

    /**
     * Constructs an executor wrapping the provided lock.
     */
    public ReadWriteLockExecutor(ReentrantReadWriteLock lock) {
        // The lock is used as given and may also be locked by other code; every holder sees the
        // same state.
        this.lock = lock;
    }

    /**
     * Executes an action while holding the read lock. This method will block until the read lock can be acquired.
     *
     * @param action the action to execute, may throw a checked exception
     * @param <T> the type of the return value from the action
     * @param <E> the exception type that can be thrown by the action
     * @return the result of the action
     * @throws E if the action throws an exception
     */
    public <T, E extends Exception> T withReadLock(CheckedSupplier<T, E> action) throws E {
        return withLock(lock.readLock(), action);
    }

    /**
     * Executes an action while holding the read lock. This method will block until the read lock can be acquired.
     *
     * @param action the action to execute, may throw a checked exception
     * @param <E> the exception type that can be thrown by the action
     * @throws E if the action throws an exception
     */
    public <E extends Exception> void withReadLock(CheckedRunnable<E> action) throws E {
        // Read actions can run at the same time as each other, but never while a writer holds the
        // lock.
        withLock(lock.readLock(), action);
    }

    /**
     * Executes an action while holding the write lock. This method will block until the write lock can be acquired.
     *
     * @param action the action to execute, may throw a checked exception
     * @param <T> the type of the return value from the action
     * @param <E> the exception type that can be thrown by the action
     * @return the result of the action
     * @throws E if the action throws an exception
     */
    public <T, E extends Exception> T withWriteLock(CheckedSupplier<T, E> action) throws E {
        // Readers and other writers are blocked for the whole action, so keep it short.
        return withLock(lock.writeLock(), action);
    }

    /**
     * Executes an action while holding the write lock. This method will block until the write lock can be acquired.
     *
     * @param action the action to execute, may throw a checked exception
     * @param <E> the exception type that can be thrown by the action
     * @throws E if the action throws an exception
     */
    public <E extends Exception> void withWriteLock(CheckedRunnable<E> action) throws E {
        // A write-lock holder may take the read lock inside the action, so nested read helpers are
        // allowed here.
        withLock(lock.writeLock(), action);
    }

    /**
     * Attempts to execute an action while holding the read lock, with a timeout.
     *
     * @param timeout the time to wait for the lock
     * @param unit the time unit of the timeout argument
     * @param action the action to execute, may throw a checked exception
     * @param <T> the type of the return value from the action
     * @param <E> the exception type that can be thrown by the action
     * @return an Optional containing the result of the action if the lock was acquired, an empty Optional otherwise
     * @throws E if the action throws an exception
     * @throws InterruptedException if the current thread is interrupted while waiting for the lock
     */
    public <T, E extends Exception> java.util.Optional<T> tryWithReadLock(
            long timeout,
            TimeUnit unit,
            CheckedSupplier<T, E> action
    ) throws E, InterruptedException {
        // An interrupt while waiting throws InterruptedException rather than returning empty.
        return tryWithLock(lock.readLock(), timeout, unit, action);
    }

    /**
     * Attempts to execute an action while holding the read lock, with a timeout.
     *
     * @param timeout the time to wait for the lock
     * @param unit the time unit of the timeout argument
     * @param action the action to execute, may throw a checked exception
     * @param <E> the exception type that can be thrown by the action
     * @return true if the lock was acquired and the action was executed successfully, false otherwise
     * @throws E if the action throws an exception
     * @throws InterruptedException if the current thread is interrupted while waiting for the lock
     */
    public <E extends Exception> boolean tryWithReadLock(
            long timeout,
            TimeUnit unit,
            CheckedRunnable<E> action
    ) throws E, InterruptedException {
        return tryWithLock(lock.readLock(), timeout, unit, action);
    }

    /**
     * Attempts to execute an action while holding the write lock, with a timeout.
     *
     * @param timeout the time to wait for the lock
     * @param unit the time unit of the timeout argument
     * @param action the action to execute, may throw a checked exception
     * @param <T> the type of the return value from the action
     * @param <E> the exception type that can be thrown by the action
     * @return an Optional containing the result of the action if the lock was acquired, an empty Optional otherwise
     * @throws E if the action throws an exception
     * @throws InterruptedException if the current thread is interrupted while waiting for the lock
     */
    public <T, E extends Exception> java.util.Optional<T> tryWithWriteLock(
            long timeout,
            TimeUnit unit,
            CheckedSupplier<T, E> action
    ) throws E, InterruptedException {
        // The write lock is only obtained once no other thread holds the read or write lock, so
        // long readers can make this time out.
        return tryWithLock(lock.writeLock(), timeout, unit, action);
    }

    /**
     * Attempts to execute an action while holding the write lock, with a timeout.
     *
     * @param timeout the time to wait for the lock
     * @param unit the time unit of the timeout argument
     * @param action the action to execute, may throw a checked exception
     * @param <E> the exception type that can be thrown by the action
     * @return true if the lock was acquired and the action was executed successfully, false otherwise
     * @throws E if the action throws an exception
     * @throws InterruptedException if the current thread is interrupted while waiting for the lock
     */
    public <E extends Exception> boolean tryWithWriteLock(
            long timeout,
            TimeUnit unit,
            CheckedRunnable<E> action
    ) throws E, InterruptedException {
        return tryWithLock(lock.writeLock(), timeout, unit, action);
    }

    /**
     * Executes an action while holding the read lock, in an interruptible manner.
     *
     * @param action the action to execute, may throw a checked exception
     * @param <T> the type of the return value from the action
     * @param <E> the exception type that can be thrown by the action
     * @return the result of the action
     * @throws E if the action throws an exception
     * @throws InterruptedException if the current thread is interrupted while acquiring the lock
     */
    public <T, E extends Exception> T withReadLockInterruptibly(CheckedSupplier<T, E> action) throws E, InterruptedException {
        // Unlike withReadLock, the wait can be cut short by interrupting the thread.
        return withLockInterruptibly(lock.readLock(), action);
    }

    /**
     * Executes an action while holding the read lock, in an interruptible manner.
     *
     * @param action the action to execute, may throw a checked exception
     * @param <E> the exception type that can be thrown by the action
     * @throws E if the action throws an exception
     * @throws InterruptedException if the current thread is interrupted while acquiring the lock
     */
    public <E extends Exception> void withReadLockInterruptibly(CheckedRunnable<E> action) throws E, InterruptedException {
        withLockInterruptibly(lock.readLock(), action);
    }

    /**
     * Executes an action while holding the write lock, in an interruptible manner.
     *
     * @param action the action to execute, may throw a checked exception
     * @param <T> the type of the return value from the action
     * @param <E> the exception type that can be thrown by the action
     * @return the result of the action
     * @throws E if the action throws an exception
     * @throws InterruptedException if the current thread is interrupted while acquiring the lock
     */
    public <T, E extends Exception> T withWriteLockInterruptibly(CheckedSupplier<T, E> action) throws E, InterruptedException {
        // Interruptible like the read variant; if interrupted first, the write lock is never
        // taken.
        return withLockInterruptibly(lock.writeLock(), action);
    }

    /**
     * Executes an action while holding the write lock, in an interruptible manner.
     *
     * @param action the action to execute, may throw a checked exception
     * @param <E> the exception type that can be thrown by the action
     * @throws E if the action throws an exception
     * @throws InterruptedException if the current thread is interrupted while acquiring the lock
     */
    public <E extends Exception> void withWriteLockInterruptibly(CheckedRunnable<E> action) throws E, InterruptedException {
        withLockInterruptibly(lock.writeLock(), action);
    }

    /**
     * Returns the read lock.
     *
     * @return the read lock
     */
    public Lock readLock() {
        // The same Lock is returned on every call. Code that locks it directly must unlock it
        // itself, usually in a finally block.
        return lock.readLock();
    }

    /**
     * Returns the write lock.
     *
     * @return the write lock
     */
    public Lock writeLock() {
        return lock.writeLock();
    }

    /**
     * Returns the underlying {@link ReentrantReadWriteLock} instance.
     *
     * @return the {@link ReentrantReadWriteLock} instance
     */
    public ReentrantReadWriteLock getUnderlyingLock() {
        // Useful for queries such as hold counts. Locking through it bypasses the release
        // guarantees of the helpers.
        return lock;
    }

    /**
     * Helper to acquire lock, execute the given action, and ensure lock is released even if an exception occurs.
     *
     * @param lock the lock to acquire
     * @param action an action to execute while holding the lock
     * @param <T> the return type of the action
     * @param <E> the exception type that the action may throw
     * @return the result of the action
     * @throws E when the action throws an Exception
     */
    private <T, E extends Exception> T withLock(Lock lock, CheckedSupplier<T, E> action) throws E {
        // Acquired before try so that, if lock() throws, finally never unlocks a lock this thread
        // does not hold, which would raise IllegalMonitorStateException.
        lock.lock();
        try {
            return action.get();
        } finally {
            // Runs on both return and exception, so a throwing action never leaves the lock held.
            lock.unlock();
        }
    }

    /**
     * Helper to acquire lock, execute the given action, and ensure lock is released even if an exception occurs.
     *
     * @param lock the lock to acquire
     * @param action an action to execute while holding the lock
     * @param <E> the exception type that the action may throw
     * @throws E when the action throws an Exception
     */
    private <E extends Exception> void withLock(Lock lock, CheckedRunnable<E> action) throws E {
        // Same order as the supplier variant: acquire outside try, release in finally.
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Helper to attempt to acquire lock, execute the given action, and ensure lock is released even if an exception occurs.
     *
     * @param lock the lock to acquire
     * @param timeout the time to wait for the lock
     * @param unit the time unit of the timeout argument
     * @param action an action to execute while holding the lock
     * @param <T> the return type of the action
     * @param <E> the exception type that the action may throw
     * @return an {@link java.util.Optional} holding the lock action's result if lock was acquired, else {@link java.util.Optional#empty Optional.empty()}
     * @throws E when the action throws an Exception
     * @throws InterruptedException if the current thread is interrupted while waiting for the lock
     */
    private <T, E extends Exception> java.util.Optional<T> tryWithLock(Lock lock, long timeout, TimeUnit unit, CheckedSupplier<T, E> action) throws E, InterruptedException {
        // A timeout of zero or less does not wait. On a fair lock, a timed tryLock still honours
        // the queue of waiting threads.
        if (lock.tryLock(timeout, unit)) {
            try {
                // Optional.of rejects a null result with NullPointerException after the action has
                // run, and the lock is still released. An empty Optional therefore means only that
                // the lock was not obtained in time.
                return java.util.Optional.of(action.get());
            } finally {
                lock.unlock();
            }
        } else {
            // The action is not run when the lock is not obtained.
            return java.util.Optional.empty();
        }
    }

    /**
     * Helper to attempt to acquire lock, execute the given action, and ensure lock is released even if an exception occurs.
     *
     * @param lock the lock to acquire
     * @param timeout the time to wait for the lock
     * @param unit the time unit of the timeout argument
     * @param action an action to execute while holding the lock
     * @param <E> the exception type that the action may throw
     * @return {@code true} if lock was acquired, otherwise {@code false}
     * @throws E when the action throws an Exception
     * @throws InterruptedException if the current thread is interrupted while waiting for the lock
     */
    private <E extends Exception> boolean tryWithLock(Lock lock, long timeout, TimeUnit unit, CheckedRunnable<E> action) throws E, InterruptedException {
        // Same acquisition rules as the supplier variant.
        if (lock.tryLock(timeout, unit)) {
            try {
                action.run();
                // An exception from the action propagates instead of returning false, so false
                // only ever means a timeout.
                return true;
            } finally {
                lock.unlock();
            }
        } else {
            return false;
        }
    }

    /**
     * Helper to acquire lock interruptibly, execute the given action, and ensure lock is released even if an exception occurs.
     *
     * @param lock the lock to acquire
     * @param action an action to execute while holding the lock
     * @param <T> the return type of the action
     * @param <E> the exception type that the action may throw
     * @return the result of the action
     * @throws E when the action throws an Exception
     * @throws InterruptedException if the current thread is interrupted while acquiring the lock
     */
    private <T, E extends Exception> T withLockInterruptibly(Lock lock, CheckedSupplier<T, E> action) throws E, InterruptedException {
        // If the thread is interrupted while waiting, InterruptedException is thrown with the
        // interrupt status cleared, and the action is never run.
        lock.lockInterruptibly();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Helper to acquire lock interruptibly, execute the given action, and ensure lock is released even if an exception occurs.
     *
     * @param lock the lock to acquire
     * @param action an action to execute while holding the lock
     * @param <E> the exception type that the action may throw
     * @throws E when the action throws an Exception
     * @throws InterruptedException if the current thread is interrupted while acquiring the lock
     */
    private <E extends Exception> void withLockInterruptibly(Lock lock, CheckedRunnable<E> action) throws E, InterruptedException {
        lock.lockInterruptibly();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }
}
