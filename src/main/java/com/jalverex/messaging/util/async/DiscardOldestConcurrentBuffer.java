package com.jalverex.messaging.util.async;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.internal.Internal;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Bounded thread-safe set keeping insertion order. Adding to a full buffer drops the oldest
 * element. Threads may wait for the buffer to become empty.
 *
 * @param <E> the element type
 */
@Internal
@ProviderType
public class DiscardOldestConcurrentBuffer<E> {

    private final int capacity;
    private final LinkedHashSet<E> elements = new LinkedHashSet<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition emptied = lock.newCondition();

    public DiscardOldestConcurrentBuffer(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Adds an element, dropping the oldest one when the buffer is full.
     *
     * @param e the element
     * @return true if the element was not present yet
     */
    public boolean add(E e) {
        lock.lock();
        try {
            if (elements.size() >= capacity && !elements.contains(e)) {
                final Iterator<E> oldest = elements.iterator();
                oldest.next();
                oldest.remove();
            }
            return elements.add(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes an element.
     *
     * @param o the element
     * @return true if it was present
     */
    public boolean remove(Object o) {
        lock.lock();
        try {
            final boolean removed = elements.remove(o);
            if (elements.isEmpty()) {
                emptied.signalAll();
            }
            return removed;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes all elements.
     */
    public void clear() {
        lock.lock();
        try {
            elements.clear();
            emptied.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return elements.size();
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Waits until the buffer is empty.
     *
     * @param timeout the maximum time to wait
     * @param unit    the unit of the timeout
     * @return true if the buffer is or became empty in time, false on timeout
     * @throws PubSubPlusClientException.RequestInterruptedException if the waiting thread was interrupted
     */
    public boolean awaitEmpty(long timeout, TimeUnit unit) {
        long nanos = unit.toNanos(timeout);
        try {
            lock.lockInterruptibly();
            try {
                while (!elements.isEmpty()) {
                    if (nanos <= 0L) {
                        return false;
                    }
                    nanos = emptied.awaitNanos(nanos);
                }
                return true;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PubSubPlusClientException.RequestInterruptedException("Waiting for an empty buffer was interrupted", e);
        }
    }
}
