package com.jalverex.messaging.util.async;

import com.jalverex.messaging.util.internal.Internal;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A gate that can be closed and opened again any number of times. Threads calling
 * {@link #await(long, TimeUnit)} pass while it is open and wait while it is closed. A new latch is
 * closed.
 */
@Internal
@ProviderType
public class ToggleLatch {

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition opened = lock.newCondition();
    private boolean open = false;

    /**
     * Closes the gate.
     */
    public void lock() {
        lock.lock();
        try {
            open = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Opens the gate and releases every waiting thread.
     */
    public void open() {
        lock.lock();
        try {
            open = true;
            opened.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits until the gate is open.
     *
     * @param timeout the maximum time to wait
     * @param unit    the unit of the timeout
     * @return true if the gate is or became open in time, false on timeout
     * @throws InterruptedException if the waiting thread was interrupted
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!open) {
                if (nanos <= 0L) {
                    return false;
                }
                nanos = opened.awaitNanos(nanos);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }
}
