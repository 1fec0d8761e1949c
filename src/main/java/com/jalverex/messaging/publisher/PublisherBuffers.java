package com.jalverex.messaging.publisher;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.resources.Destination;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.trace.propagation.MessageTracingSupport;
import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.async.ToggleLatch;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Publishing abstraction to represent internal buffers meant to place some {@link OutboundMessage} into.
 * <p>
 * ElasticPublisherBuffer has no capacity limit.
 * <p>
 * RejectingPublisherBuffer refuses an attempt to publish {@link OutboundMessage} when the buffer is full.
 * <p>
 * BlockingPublisherBuffer blocks on an attempt to publish {@link OutboundMessage} in case of unavailability
 * to acquire some room.
 */
@Internal
@ProviderType
public interface PublisherBuffers {

    /**
     * Builds the buffer chosen by the back-pressure strategy property. A missing or unrecognised
     * strategy gives an unbounded elastic buffer. Both capped strategies need an integer capacity
     * of at least 1, or an IllegalArgumentException is thrown.
     */
    static PublisherBuffer<Topic> createBuffer(TypedProperties publisherConfiguration,
                                               Manageable.ApiMetricsCollector metricsCollector)
            throws IllegalArgumentException {
        String strategy = publisherConfiguration.getProperty("solace.messaging.publisher.back-pressure.strategy");
        if (strategy == null) {
            return new ElasticPublisherBuffer<>();
        }
        // Placeholder only; each capped branch overwrites it before use.
        int capacity = -1;
        switch (strategy) {
            case "BUFFER_REJECT_WHEN_FULL":
                try {
                    capacity = publisherConfiguration.getIntegerProperty("solace.messaging.publisher.back-pressure.buffer-capacity");
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can't create capacity bonded buffer without capacity");
                }
                Validation.smallerThanNumbersIllegal(1, capacity, "Can't create capacity bonded buffer with capacity less 1");
                return new RejectingPublisherBuffer<>(capacity, metricsCollector);
            case "BUFFER_WAIT_WHEN_FULL":
                try {
                    capacity = publisherConfiguration.getIntegerProperty("solace.messaging.publisher.back-pressure.buffer-capacity");
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can't create capacity bonded buffer without capacity");
                }
                Validation.smallerThanNumbersIllegal(1, capacity, "Can't create capacity bonded buffer with capacity less 1");
                return new BlockingPublisherBuffer<>(capacity);
            case "ELASTIC":
            default:
                return new ElasticPublisherBuffer<>();
        }
    }

    /**
     * Publisher buffer abstraction used to circulate publishing attempts between threads
     */
    @Internal
    @ProviderType
    interface PublisherBuffer<T extends Destination> extends Serializable {

        /**
         * Returns the number of additional elements that this buffer can accept without blocking,
         * or {@code Integer.MAX_VALUE} if there is no intrinsic limit.
         *
         * @return the remaining capacity
         */
        int remainingCapacity();

        /**
         * Returns the {@link PublisherBuffer} capacity,
         * or {@code Integer.MAX_VALUE} if there is no intrinsic limit.
         *
         * @return the capacity
         */
        int capacity();

        /**
         * Inserts the specified element into the buffer.
         * Depending on buffer implementation may be waiting for sufficient room in the buffer.
         *
         * @param t the element to add
         * @throws PubSubPlusClientException.PublisherOverflowException     if the buffer cannot accept the element.
         * @throws PubSubPlusClientException.RequestInterruptedException    if waiting for room was interrupted.
         */
        void insert(final Publishable<T> t) throws PubSubPlusClientException.PublisherOverflowException, PubSubPlusClientException.RequestInterruptedException;

        /**
         * Consumes the head of this buffer, waiting if necessary until an element becomes available.
         *
         * @return the head of this queue
         */
        Publishable<T> consume();

        /**
         * Whether this buffer is empty.
         *
         * @return true if empty
         */
        boolean isEmpty();

        /**
         * Awaits for the buffer gets empty.
         *
         * @param timeout the maximum time to wait
         * @param unit    the time unit of the timeout argument
         * @return true in case the buffer changes to an empty state,
         * otherwise false in case a timeout elapsed before
         */
        boolean awaitEmpty(long timeout, TimeUnit unit);

        /**
         * Closes the buffer and discards its content.
         */
        void close();

        /**
         * @param action to be perform against the rest of buffer content that
         *               was waiting for publishing.
         */
        void close(Consumer<Publishable<T>> action);

        /**
         * Returns the number of elements in this buffer.
         *
         * @return the number of elements in this buffer
         */
        int size();

        /**
         * @param congestionMonitor     monitor notified when congestion is released
         * @param notificationThreshold minimal remaining capacity required for a notification
         */
        void setBufferCongestionMonitor(BufferCongestionMonitor congestionMonitor, int notificationThreshold);

        boolean isClosed();

        void closedBufferRejectionHook(Object context);

        void bufferInsertRejectionHook(Object context, String reason);
    }

    /**
     * Capturing information about destination and prepared message to be potentially published
     */
    @Internal
    @ProviderType
    interface Publishable<T extends Destination> extends Serializable {

        /**
         * Marker put into a capped buffer to release a consumer blocked in take. Consumers compare
         * it by identity, so this single instance must be the one offered.
         */
        TopicPublishable NONE = new TopicPublishable(null, null);

        /**
         * @return message to be published
         */
        OutboundMessage getMessage();

        /**
         * @return message destination
         */
        T getDestination();

        /**
         * @return a publishable for regular topic
         */
        static Publishable of(OutboundMessage message, Topic topic) {
            return new TopicPublishable(message, topic);
        }
        /**
         * @return a marker publishable
         */
        static Publishable none() {
            // Always returns the same NONE instance, which keeps the identity checks in consume
            // and size valid.
            return NONE;
        }

        /**
         * Captures a single message and its topic destination and provides access
         * to them.
         */
        @Internal
        @ProviderType
        class TopicPublishable implements Publishable<Topic> {

            private static final long serialVersionUID = -5813137159388185570L;

            private final OutboundMessage message;
            private final Topic destination;

            TopicPublishable(OutboundMessage message, Topic destination) {
                this.message = message;
                this.destination = destination;
            }

            @Override
            public OutboundMessage getMessage() {
                return this.message;
            }

            @Override
            public Topic getDestination() {
                return this.destination;
            }

            @Override
            public String toString() {
                return "TopicPublishable{message=" + message + ", destination=" + destination + '}';
            }

        }
    }

    /**
     * Unbounded buffer backed by a {@link ConcurrentLinkedQueue}; the consumer waits on a condition
     * while the buffer is empty.
     */
    @Internal
    @ProviderType
    class ElasticPublisherBuffer<RESOURCE extends Destination> implements PublisherBuffer<RESOURCE> {

        private final ConcurrentLinkedQueue<Publishable<RESOURCE>> queue;

        /**
         * Tracks whether the consumer saw the buffer empty, so that it is woken up
         * on the transition empty -> non empty only.
         */
        private final AtomicBoolean empty = new AtomicBoolean(true);


        /**
         * Lock guarding the consumer's wait for elements.
         */
        private final ReentrantLock takeLock = new ReentrantLock();

        /**
         * Wait queue for waiting takes
         */
        private final Condition notEmpty = takeLock.newCondition();

        private volatile boolean inAwaitEmpty = false;

        private volatile boolean closed = false;

        private final ToggleLatch emptyLatch = new ToggleLatch();

        ElasticPublisherBuffer() {
            this.queue = new ConcurrentLinkedQueue<>();
            this.emptyLatch.open();
        }

        private void onNotEmpty() {
            // The compareAndSet lets only one inserter signal per empty to non-empty transition,
            // so concurrent inserts don't all take the lock.
            if (this.empty.compareAndSet(true, false)) {
                unblockConsumer(); // unpark the consumer only in case the buffer turned empty -> non empty
            }
        }

        @Override
        public int remainingCapacity() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int capacity() {
            return Integer.MAX_VALUE;
        }

        @Override
        public void insert(final Publishable<RESOURCE> publishable) {
            if (closed) {
                // The message must implement MessageTracingSupport, or this cast throws. A closed
                // buffer drops the element without an exception and only reports it to the hook.
                Object context = ((MessageTracingSupport) publishable.getMessage()).getContext();
                if (context != null) {
                    closedBufferRejectionHook(context);
                }
                return;
            }
            // Offer before reading the flag. The consumer sets the flag under takeLock before
            // rechecking that the queue is empty. Either it sees this element, or this thread sees
            // the flag set and signals through the same lock, so the wakeup is not lost.
            this.queue.offer(publishable);
            if (this.empty.get()) {
                onNotEmpty();
            }
        }

        @Override
        public void closedBufferRejectionHook(Object context){
            //by agreement
        }

        @Override
        public void bufferInsertRejectionHook(Object context, String reason){
            //by agreement
        }

        @Override
        public Publishable<RESOURCE> consume() {
            // The consumer asks for the next element only after handing on the previous one, so
            // an empty buffer seen here releases a waiter in awaitEmpty with nothing in between.
            if (inAwaitEmpty && this.queue.isEmpty()) {
                emptyLatch.open();
            }
            try {
                while (true) {
                    Publishable<RESOURCE> p = this.queue.poll();
                    // A null return means the buffer is closed and drained. It also happens after
                    // an interrupt, so callers can't tell the two apart.
                    if (p != null || closed) {
                        return p;
                    }
                    final ReentrantLock takeLock = this.takeLock;
                    takeLock.lockInterruptibly();
                    try {
                        // The recheck under the lock closes the window between the failed poll and
                        // the wait; without it an element offered in between could leave the
                        // consumer asleep.
                        this.empty.set(true);
                        boolean queueEmpty = this.queue.isEmpty(); //whether to turn the buffer into the empty one before going to sleep
                        this.empty.set(queueEmpty);
                        if (queueEmpty) {
                            notEmpty.await();
                        }
                    } finally {
                        takeLock.unlock();
                    }
                }
            } catch (InterruptedException ignored) {
                return null;
            }
        }

        @Override
        public boolean isEmpty() {
            return this.queue.isEmpty();
        }

        @Override
        public boolean awaitEmpty(long timeout, TimeUnit unit) {
            // Fast path. The latch is left untouched when nothing is buffered.
            if (this.queue.isEmpty()) {
                return true;
            }
            try {
                // Set before the recheck so a consumer that drains the queue from now on opens the
                // latch.
                inAwaitEmpty = true;
                long nanoTimeout = unit.toNanos(timeout);
                try {
                    boolean turnedEmpty = this.queue.isEmpty();
                    if (turnedEmpty) {
                        this.empty.set(true);
                        return true;
                    } else {
                        emptyLatch.lock();
                    }
                    // Opening the latch alone isn't enough, because close opens it too; success
                    // also needs the queue to be empty at this moment.
                    return this.emptyLatch.await(nanoTimeout, TimeUnit.NANOSECONDS) && this.queue.isEmpty();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PubSubPlusClientException.RequestInterruptedException("Waiting during graceful termination was interrupted", e);
                } finally {
                    // Restores the latch to its default open state whatever the outcome.
                    emptyLatch.open();
                }
            } finally {
                inAwaitEmpty = false;
            }
        }


        @Override
        public void close() {
            // Closed is set first so inserts racing with close are rejected rather than added
            // after the clear. The consumer is then woken and returns null.
            closed = true;
            this.queue.clear();
            this.empty.set(true);
            emptyLatch.open();
            inAwaitEmpty = false;
            unblockConsumer();
        }

        @Override
        public void close(Consumer<Publishable<RESOURCE>> action) {
            // nothing to drain
            if (this.queue.isEmpty()) {
                closed = true;
                this.empty.set(true);
                emptyLatch.open();
                inAwaitEmpty = false;
                unblockConsumer();
                return;
            }

            // Set before draining so no new element arrives while the action runs.
            closed = true; // prevent from inserting in more publishing attempts
            try {
                final ReentrantLock takeLock = this.takeLock; // prevent polling of the queue by consumption thread
                takeLock.lockInterruptibly();
                // Each element still queued is handed to the action and then removed. An element
                // the consumer polls concurrently goes to the consumer instead.
                this.queue.removeIf(publishable -> {
                    action.accept(publishable);
                    return true;
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Cleaning of the buffer was was interrupted", e);
            } finally {
                // lockInterruptibly may throw before the lock is acquired, so unlock only when it
                // is actually held.
                if (this.takeLock.isHeldByCurrentThread()) {
                    this.takeLock.unlock();
                }
                this.empty.set(true);
                emptyLatch.open();
                inAwaitEmpty = false;
                unblockConsumer();
            }
        }

        @Override
        public int size() {
            return this.queue.size();
        }

        @Override
        public void setBufferCongestionMonitor(BufferCongestionMonitor congestionMonitor, int notificationThreshold) {
            // by agreement
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        /**
         * signalAll rather than signal, so every waiting consumer rechecks the queue and sees a
         * close.
         */
        void unblockConsumer() {
            final ReentrantLock takeLock = this.takeLock;
            takeLock.lock();
            try {
                // wake all waiting consumer threads
                notEmpty.signalAll();
            } finally {
                takeLock.unlock();
            }
        }
    }

    /**
     * Notified when a full buffer gets room again.
     */
    @Internal
    @ProviderType
    interface BufferCongestionMonitor {

        void onCongestionRelease(int remainingCapacity);

        boolean isActive();
    }

    /**
     * Having fixed capacity and blocking insertion method.
     */
    @Internal
    @ProviderType
    class BlockingPublisherBuffer<RESOURCE extends Destination> implements PublisherBuffer<RESOURCE> {

        private final LinkedBlockingQueue<Publishable<RESOURCE>> queue;

        /**
         * Just to track an intention to await, not using reentrant locks
         */
        private volatile boolean inAwaitEmpty = false;
        /**
         * Signalling object used to let someone who waits for the buffer
         * to become empty react on it
         */
        private final ToggleLatch emptyLatch = new ToggleLatch();
        /**
         * Producers wait on this lock and its condition. It is separate from the queue's own
         * locks, and its waiting threads can be listed for interruption on close.
         */
        private final ReentrantLockWithInterruptionSupport insertLock = new ReentrantLockWithInterruptionSupport();
        /**
         * Wait queue for waiting if no room at to add
         */
        private final Condition notFull;

        private final int capacity;

        private volatile boolean closed = false;

        BlockingPublisherBuffer(int capacity) {
            this.notFull = insertLock.newCondition();
            this.queue = new LinkedBlockingQueue<>(capacity);
            this.emptyLatch.open();
            this.capacity = capacity;
        }

        @Override
        public int remainingCapacity() {
            return this.queue.remainingCapacity();
        }

        @Override
        public int capacity() {
            return this.capacity;
        }

        @Override
        public void insert(final Publishable<RESOURCE> publishable) {
            if (closed) {
                Object context = ((MessageTracingSupport) publishable.getMessage()).getContext();
                if (context != null) {
                    closedBufferRejectionHook(context);
                }
                return;
            }
            try {// the method has to be aware of a potential interruption
                while (true) {
                    // A close during the wait loop ends the insert without adding the element and
                    // leaves the thread's interrupt flag set.
                    if (closed) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // non-waiting attempt to insert first
                    if (this.queue.offer(publishable)) {
                        // there is still room, so another waiting producer can be unblocked
                        if ((this.queue.size() + 1) < capacity) {
                            unblockProducer();
                        }
                        return;
                    }
                    insertLock.lockInterruptibly();
                    try {
                        // non-satisfied? wait and then walk around this while loop to see the condition again
                        if (this.queue.size() == capacity) {
                            notFull.await();
                        }
                    } finally {
                        insertLock.unlock();
                    }
                }
            } catch (InterruptedException e) { // it can only occur if the host thread is interrupted
                Thread.currentThread().interrupt();
                // the publishable was not inserted, so provide a hook
                Object context = ((MessageTracingSupport) publishable.getMessage()).getContext();
                if (context != null) {
                    bufferInsertRejectionHook(context, "Insertion operation to a blocking buffer was interrupted");
                }
                throw new PubSubPlusClientException.RequestInterruptedException("Insertion operation to a blocking buffer was interrupted", e);
            }
        }

        @Override
        public void closedBufferRejectionHook(Object context){
            //by agreement
        }

        @Override
        public void bufferInsertRejectionHook(Object context, String reason){
            //by agreement
        }

        @Override
        public Publishable<RESOURCE> consume() {
            // The NONE marker only releases a consumer already blocked in take. Later calls return
            // null here without touching the queue.
            if (closed) { // a consumer already waiting in take is released by the NONE marker
                return null;
            }
            // The consumer asks for the next element only after handing on the previous one, so
            // an empty buffer seen here releases a waiter in awaitEmpty with nothing in between.
            if (inAwaitEmpty && this.queue.isEmpty()) {
                emptyLatch.open();
            }
            try {
                Publishable<RESOURCE> r = this.queue.take();
                if (Publishable.none() == r) {
                    return null;
                }
                return r;
            } catch (InterruptedException ignored) {
                return null;
            } finally {
                // Every take frees a slot, so one waiting producer is signalled even when take
                // returned the marker or was interrupted.
                unblockProducer();
            }
        }

        @Override
        public boolean isEmpty() {
            // Goes through size() so a leftover NONE marker after close counts as empty.
            return size() == 0;
        }

        @Override
        public boolean awaitEmpty(long timeout, TimeUnit unit) {
            if (size() == 0) {
                return true;
            }
            try {
                inAwaitEmpty = true;
                long nanoTimeout = unit.toNanos(timeout);
                try {
                    boolean turnedEmpty = this.queue.isEmpty();
                    if (turnedEmpty) {
                        return true;
                    } else {
                        emptyLatch.lock();
                    }
                    return this.emptyLatch.await(nanoTimeout, TimeUnit.NANOSECONDS) && this.queue.isEmpty();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PubSubPlusClientException.RequestInterruptedException("Waiting during graceful termination was interrupted", e);
                } finally {
                    emptyLatch.open();
                }
            } finally {
                inAwaitEmpty = false;
            }
        }

        @Override
        public void close() {
            closed = true;
            // Blocked producers are interrupted before the clear, so they leave with
            // RequestInterruptedException instead of filling the freed slots.
            interruptBlockedProducer();
            this.queue.clear();
            this.emptyLatch.open();
            inAwaitEmpty = false;
            // The NONE marker is offered only after the clear, when the queue has room for it.
            unblockConsumer();
            unblockProducer();
        }

        @Override
        public void close(Consumer<Publishable<RESOURCE>> action) {
            closed = true;
            if (this.queue.isEmpty()) {
                interruptBlockedProducer();
                this.emptyLatch.open();
                inAwaitEmpty = false;
                unblockConsumer();
                unblockProducer();
                return;
            }

            try { // drain the remaining content through the action
                interruptBlockedProducer();
                this.queue.removeIf(publishable -> {
                    action.accept(publishable);
                    return true;
                });
            } finally {
                this.emptyLatch.open();
                inAwaitEmpty = false;
                unblockConsumer();
                unblockProducer();
            }
        }

        @Override
        public int size() {
            // After close the queue may hold only the NONE marker, which is reported as size 0.
            // The check looks at the head only.
            if (closed) {
                Publishable<RESOURCE> p = this.queue.peek();
                if (Publishable.none() == p) {
                    return 0;
                }
            }
            return this.queue.size();
        }

        @Override
        public void setBufferCongestionMonitor(BufferCongestionMonitor congestionMonitor, int notificationThreshold) {
            //by agreement
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        void unblockConsumer() {
            // A non-empty queue already wakes take, so the marker is added only when empty. It
            // then takes one slot of the capacity, which can't fail because capacity is at least
            // 1.
            if (this.queue.isEmpty()) {
                this.queue.offer(Publishable.none());
            }
        }

        private void unblockProducer() {
            final ReentrantLockWithInterruptionSupport iLock = this.insertLock;
            iLock.lock();
            try {
                notFull.signal();
            } finally {
                iLock.unlock();
            }
        }

        private void interruptBlockedProducer() {
            insertLock.interruptWaitingThreads(notFull);
        }

        @Internal
        @ProviderType
        private static class ReentrantLockWithInterruptionSupport extends ReentrantLock {

            /**
             * Only threads parked in await, with or without a timeout, are interrupted.
             */
            static final List<Thread.State> STATES_OF_INTEREST = Arrays.asList(Thread.State.TIMED_WAITING, Thread.State.WAITING);

            /**
             * getWaitingThreads requires the lock to be held, or ReentrantLock throws
             * IllegalMonitorStateException. The interrupts are sent after unlocking, from the
             * snapshot taken under the lock.
             */
            void interruptWaitingThreads(Condition notFull) {
                Collection<Thread> waitingThreads = null;
                lock();
                try {
                    waitingThreads = super.getWaitingThreads(notFull);
                } finally {
                    unlock();
                }
                if (waitingThreads != null) {
                    waitingThreads.forEach(thread -> {
                        // A listed thread that already left the waiting state is not interrupted,
                        // so its later, unrelated work isn't disturbed.
                        if (isThreadInWaitingState(thread)) {
                            thread.interrupt();
                        }
                    });
                }
            }

            private static boolean isThreadInWaitingState(Thread t) {
                if (t == null) {
                    return false;
                }
                for (Thread.State st : ReentrantLockWithInterruptionSupport.STATES_OF_INTEREST) {
                    // being paranoid about having nulls inside
                    if (st != null && st.equals(t.getState())) {
                        return true;
                    }
                }
                return false;

            }
        }
    }

    /**
     * Rejects a publishing attempt when the buffer is full.
     */
    @Internal
    @ProviderType
    class RejectingPublisherBuffer<RESOURCE extends Destination> implements PublisherBuffer<RESOURCE> {

        private final LinkedBlockingQueue<Publishable<RESOURCE>> queue;


        /**
         * Just to track an intention to await, not using reentrant locks
         */
        private volatile boolean inAwaitEmpty = false;
        /**
         * Set when an insertion was rejected; cleared once the congestion release is notified
         */
        private final AtomicBoolean full = new AtomicBoolean(false);
        private final ToggleLatch emptyLatch = new ToggleLatch();

        private volatile BufferCongestionMonitor congestionMonitor = null;
        /**
         * With the default of 1, the first consume after an overflow frees a slot and triggers the
         * release notification.
         */
        private volatile int notificationThreshold = 1;

        private final int capacity;

        private volatile boolean closed = false;

        /**
         * Metrics collector.
         */
        private final Manageable.ApiMetricsCollector metricsCollector;

        public RejectingPublisherBuffer(int capacity, Manageable.ApiMetricsCollector metricsCollector) {
            this.queue = new LinkedBlockingQueue<>(capacity);
            this.emptyLatch.open();
            this.capacity = capacity;
            this.metricsCollector = metricsCollector;
        }

        @Override
        public int remainingCapacity() {
            return this.queue.remainingCapacity();
        }

        @Override
        public int capacity() {
            return this.capacity;
        }

        @Override
        public void insert(final Publishable<RESOURCE> publishable)
                throws PubSubPlusClientException.PublisherOverflowException, PubSubPlusClientException.RequestInterruptedException {
            if (closed) {
                Object context = ((MessageTracingSupport) publishable.getMessage()).getContext();
                if (context != null) {
                    closedBufferRejectionHook(context);
                }
                return;
            }

            // Never waits; a full buffer fails the offer at once.
            boolean inserted = this.queue.offer(publishable);
            if (!inserted) {
                // Set before throwing so a later consume knows an overflow occurred and may notify
                // the monitor.
                full.set(true);
                if (metricsCollector != null) {
                    metricsCollector.incrementMetric(Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_BACKPRESSURE_DISCARDED);
                }
                Object context = ((MessageTracingSupport) publishable.getMessage()).getContext();
                if (context != null) {
                    bufferInsertRejectionHook(context, "Buffer full");
                }
                throw new PubSubPlusClientException.PublisherOverflowException("Buffer full");

            }
        }

        @Override
        public void closedBufferRejectionHook(Object context){
            //by agreement
        }

        @Override
        public void bufferInsertRejectionHook(Object context, String reason){
            //by agreement
        }

        @Override
        public Publishable<RESOURCE> consume() {
            if (closed) { // a consumer already waiting in take is released by the NONE marker
                return null;
            }
            // The consumer asks for the next element only after handing on the previous one, so
            // an empty buffer seen here releases a waiter in awaitEmpty with nothing in between.
            if (inAwaitEmpty && this.queue.isEmpty()) {
                emptyLatch.open();
            }
            try {
                Publishable<RESOURCE> r = this.queue.take();
                if (Publishable.none() == r) {
                    return null;
                }
                return r;
            } catch (InterruptedException ignored) {
                return null;
            } finally {
                // Notifies only while open and with an active monitor, and only once the remaining
                // capacity reaches the threshold. The compareAndSet gives one notification per
                // overflow episode. With capacity 10 and threshold 3, after a rejection consumes
                // leave 1 and 2 free slots without notifying, and the consume leaving 3 free
                // notifies once with 3.
                final BufferCongestionMonitor monitor = congestionMonitor;
                if (!closed && (monitor != null) && monitor.isActive()) {
                    int remainingCapacity = this.queue.remainingCapacity();
                    if (remainingCapacity >= notificationThreshold) {
                        //onCongestionRelease only if buffer was full
                        if (this.full.compareAndSet(true, false)) {
                            monitor.onCongestionRelease(remainingCapacity);
                        }
                    }
                }
            }
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean awaitEmpty(long timeout, TimeUnit unit) {
            // isEmpty ignores a leftover NONE marker, so a closed buffer holding only the marker
            // counts as empty here.
            if (isEmpty()) {
                return true;
            }
            try {
                inAwaitEmpty = true;
                long nanoTimeout = unit.toNanos(timeout);
                try {
                    boolean turnedEmpty = this.queue.isEmpty();
                    if (turnedEmpty) {
                        return true;
                    } else {
                        emptyLatch.lock();
                    }
                    return this.emptyLatch.await(nanoTimeout, TimeUnit.NANOSECONDS) && this.queue.isEmpty();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PubSubPlusClientException.RequestInterruptedException("Waiting during graceful termination was interrupted", e);
                } finally {
                    emptyLatch.open();
                }
            } finally {
                inAwaitEmpty = false;
            }
        }

        @Override
        public void close() {
            closed = true;
            this.queue.clear();
            this.emptyLatch.open();
            inAwaitEmpty = false;
            unblockConsumer();
        }

        @Override
        public void close(Consumer<Publishable<RESOURCE>> action) {
            closed = true;

            // With nothing to drain, the action is never called; only waiters and the consumer are
            // released.
            if (this.queue.isEmpty()) {
                this.emptyLatch.open();
                inAwaitEmpty = false;
                unblockConsumer();
                return;
            }

            try {
                closed = true;
                this.queue.removeIf(publishable -> {
                    action.accept(publishable);
                    return true;
                });
            } finally {
                this.emptyLatch.open();
                inAwaitEmpty = false;
                unblockConsumer();
            }
        }

        @Override
        public int size() {
            if (closed) {
                Publishable<RESOURCE> p = this.queue.peek();
                if (Publishable.none() == p) {
                    return 0;
                }
            }
            return this.queue.size();
        }

        @Override
        public void setBufferCongestionMonitor(BufferCongestionMonitor congestionMonitor, int notificationThreshold) {
            // Both fields are volatile, so the consumer thread sees the new monitor and threshold
            // on its next consume. A null monitor turns notifications off.
            this.congestionMonitor = congestionMonitor;
            this.notificationThreshold = notificationThreshold;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        void unblockConsumer() {
            if (this.queue.isEmpty()) {
                this.queue.offer(Publishable.none());
            }
        }
    }
}
