package com.jalverex.messaging.receiver;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.trace.propagation.MessageTracingSupport;
import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.async.ToggleLatch;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Part of internal, receiving machinery of Pub/Sub+ Messaging API for Java. Responsible for buffering received
 * {@link InboundMessage}s by the appropriate {@link ReceiverBuffer} implementation with regard to the selected
 * strategy specified in receiver configuration {@link com.jalverex.messaging.config.ReceiverConfiguration.PropertyKey}.
 * <p>
 * Behaviour of each buffer implementation depends on selected strategy for Direct Receiver only: {@link
 * com.jalverex.messaging.config.ReceiverConfiguration.PropertyKey}. By default, Elastic buffer is used for such needs.
 *
 * @see ReceiverBuffer
 */
@Internal
@ProviderType
public interface ReceiverBuffers {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Static factories
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an internal, {@link ReceiverBuffer} for purpose of <b>direct</b> messages receiving.
     * The kind of buffer depends on the back-pressure strategy setting, where for capacity bound strategies a
     * capacity has to be specified as well.
     *
     * @param receiverConfiguration properties to be applied for receiver that's operating on returned buffer.
     * @param metricsCollector      collector for internal discard notification metrics, may be {@code null}
     * @return {@link ReceiverBuffer} selected accordingly to the back-pressure strategy from {@link TypedProperties}
     */
    static ReceiverBuffer createDirectReceiverBuffer(TypedProperties receiverConfiguration,
                                                     Manageable.ApiMetricsCollector metricsCollector
    ) {
        String bufferStrategy = receiverConfiguration.getProperty("solace.messaging.receiver.direct.back-pressure.strategy");
        // Checked before the switch, because switching on a null String throws
        // NullPointerException. An unknown strategy also falls through to the elastic buffer
        // below.
        if (bufferStrategy == null) {//default when no strategy is set
            return new ElasticReceiverBuffer();
        }
        int capacity = -1;
        switch (bufferStrategy) {
            case "BUFFER_DROP_LATEST_WHEN_FULL":
                try {
                    // Any exception from reading the capacity is reported as
                    // IllegalArgumentException.
                    capacity = receiverConfiguration.getIntegerProperty("solace.messaging.receiver.direct.back-pressure.buffer-capacity");
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can't create capacity bonded buffer without capacity");
                }
                // LinkedBlockingQueue refuses a capacity of 0 or less, so values below 1 are
                // stopped here with a clearer message.
                Validation.smallerThanNumbersIllegal(1, capacity, "Can't create capacity bonded buffer without capacity smaller than 1");
                return new DropLatestReceiverBuffer(capacity, metricsCollector);
            case "BUFFER_DROP_OLDEST_WHEN_FULL":
                try {
                    capacity = receiverConfiguration.getIntegerProperty("solace.messaging.receiver.direct.back-pressure.buffer-capacity");
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can't create capacity bonded buffer without capacity");
                }
                Validation.smallerThanNumbersIllegal(1, capacity, "Can't create capacity bonded buffer without capacity smaller than 1");
                return new DropOldestReceiverBuffer(capacity, metricsCollector);
            case "ELASTIC"://intentional fall through
            default:
                return new ElasticReceiverBuffer();
        }
    }

    /**
     * Creates an internal, buffer that provides capacity report for purpose of <b>persistent</b> message receiving.
     * It will signal level of occupancy.
     *
     * @param receiverConfiguration properties to be applied for receiver that's operating on returned buffer.
     * @param capacityChangeListener the listener to pass into newly created buffer.
     * @return {@link ReceiverBuffer} with a capacity set accordingly and listener to capacity change
     */
    static ReceiverBuffer createCapacityAwareBuffer(TypedProperties receiverConfiguration,
                                                    CapacityChangeListener capacityChangeListener
    ) {
        // The upper limit is twice the acknowledgement window size. The lower limit is the
        // threshold percentage of the upper limit, truncated by integer division. For example, a
        // window of 255 with threshold 60 gives an upper limit of 510 and a lower limit of 510 *
        // 60 / 100 = 306.
        int upperLimit = receiverConfiguration.getIntegerProperty("sub_ack_window_size") * 2;
        int lowerLimit = ( upperLimit * receiverConfiguration.getIntegerProperty("sub_ack_window_threshold") ) / 100;
        // A threshold of 100 or more makes the lower limit reach the upper one, leaving no gap
        // between reporting low and reporting normal, so it is rejected here.
        if (lowerLimit >= upperLimit) {
            throw new IllegalArgumentException("Can't create capacity aware buffer when 2*lower limit >= upper limit");
        }
        return new ElasticCapacityAwareReceiverBuffer(
                upperLimit,
                lowerLimit,
                capacityChangeListener);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // {@link Receivable} interface
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Wrapper for {@link InboundMessage} that allows to indicate a discard on the wrapped message.
     */
    @Internal
    @ProviderType
    interface Receivable {

        /**
         * May return null; the buffers check for null before reading the trace context.
         */
        InboundMessage getMessage();

        void indicateDiscard();

        /**
         * @param message {@link InboundMessage} to be wrapped.
         * @return instance of {@link Receivable} backed by provided {@link InboundMessage}.
         */
        static Receivable of(InboundMessage message) {
            return new ReceivableImpl(message);
        }

        //not pluggable as internal
        @Internal
        @ProviderType
        class ReceivableImpl implements Receivable {

            private final InboundMessage message;

            ReceivableImpl(InboundMessage message) {
                this.message = message;
            }

            @Override
            public InboundMessage getMessage() {
                return message;
            }

            @Override
            public void indicateDiscard() {
                // Only InboundMessageImpl carries the discard indication. A null message or any
                // other implementation makes this a no-op.
                if ((message != null) && (message instanceof MessageReceiver.InboundMessageImpl)) {
                    ((MessageReceiver.InboundMessageImpl) message).indicateDiscard();
                }
            }

            @Override
            public String toString() {
                return "ReceivableImpl{" +
                        "message=" + message +
                        '}';
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // {@link ReceiverBuffer}  <b>interface</b>
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * <h3> Buffer of {@link Receivable}s, similar to a {@link java.util.concurrent.BlockingQueue} </h3>
     * <p>
     * {@link ReceiverBuffer} provides convenient methods to buffer {@link Receivable} that represents {@link
     * InboundMessage} received by a Message Receiver in asynchronous manner. Content to be buffered is reported by a
     * callback Thread that delivers message from receiving channel to main Thread taking over processing of that
     * payload.
     *
     * @see com.jalverex.messaging.receiver.ReceiverBuffers
     * @see InboundMessage
     */
    @Internal
    @ProviderType
    interface ReceiverBuffer extends Serializable {

        @Internal
        @ProviderType
        interface DiscardMessageHandler {
            /**
             * Trigger discard operation on provided message.
             */
            void onDiscardedMessage(Receivable discarded);
        }

        void addDiscardedHandler(DiscardMessageHandler handler);

        void removeDiscardedHandler(DiscardMessageHandler handler);

        void clearDiscardedHandler();

        /**
         * This method returns currently (at the time of api invocation) known remaining available capacity of the
         * underlying implementation.
         *
         * @return remaining capacity or {@link Integer#MAX_VALUE} if implementation doesn't cap capacity
         */
        int remainingCapacity();

        /**
         * Inserts element into the tail of the underlying queue.
         *
         * @param content element to be inserted into buffer.
         */
        void insert(Receivable content);

        /**
         * Waits on the head of the {@link java.util.concurrent.BlockingQueue} if empty, removes it from that queue
         * and returns that element.
         *
         * @return element from head of underlying {@link java.util.concurrent.BlockingQueue} if such exists.
         */
        Receivable consume()
                throws PubSubPlusClientException.RequestInterruptedException;

        /**
         * Waits on the head of the {@link java.util.concurrent.BlockingQueue} if empty, until the specified waiting
         * time expires, then removes it from that queue and returns that element.
         *
         * @param time time to wait for element.
         * @param unit time unit.
         * @return element from head of underlying {@link java.util.concurrent.BlockingQueue}.
         */
        Receivable consume(long time, TimeUnit unit)
                throws PubSubPlusClientException.RequestInterruptedException;

        /**
         * Retrieves and removes element at the head of the {@link java.util.concurrent.BlockingQueue}, or returns
         * {@code null} if there is no element.
         *
         * @return element from head of underlying {@link java.util.concurrent.BlockingQueue}.
         */
        Receivable consumeOrNull();

        /**
         * True if the buffer is empty at the call or becomes empty within the timeout while
         * consumers drain it.
         */
        boolean awaitEmpty(long timeout, TimeUnit unit);

        boolean isEmpty();

        int size();

        void clear();

        void clear(Consumer<Receivable> action);

        /**
         * No-op by default. The buffers call it only with a non-null trace context.
         */
        default void bufferInsertFailureHook(Object context, String errorMessage) {
        }

        /**
         * No-op by default. The buffers call it only with a non-null trace context, for an element
         * that was dropped.
         */
        default void bufferDiscardHook(Object context, String discardReason) {
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // {@link ReceiverBuffer}  <b>implementations</b>
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * <h3> unbounded {@link ReceiverBuffer} implementation <i>backed</i> by
     * {@link java.util.concurrent.ConcurrentLinkedQueue}</h3>
     * <p>
     * Inserts never block; consumers wait for elements on a condition.
     * <p>
     * <b>Not pluggable</b> and internal
     *
     * @see ReceiverBuffer
     * @see ReceiverBuffers
     */
    @Internal
    @ProviderType
    class ElasticReceiverBuffer implements ReceiverBuffer {

        private final ConcurrentLinkedQueue<Receivable> queue;

        /**
         * Hint for inserters that consumers may be waiting on notEmpty. It starts true because the
         * queue starts empty.
         */
        private final AtomicBoolean empty = new AtomicBoolean(true);

        /**
         * Volatile because consumer threads read it to decide whether to open the latch.
         */
        private volatile boolean inAwaitEmpty = false;
        private final ReentrantLock takeLock = new ReentrantLock();

        /**
         * Condition for waiting takes; must be mapped with {@link #takeLock}
         */
        private final Condition notEmpty = takeLock.newCondition();

        /**
         * Kept open except while awaitEmpty waits on it.
         */
        private final ToggleLatch emptyLatch = new ToggleLatch();

        /**
         * Main constructor.
         */
        public ElasticReceiverBuffer() {
            queue = new ConcurrentLinkedQueue<>();
            this.emptyLatch.open();//initially empty
        }


        private void onNotEmpty() {
            // The compare-and-set lets only one inserter per empty-to-non-empty transition take
            // the lock and wake all waiting consumers.
            if (empty.compareAndSet(true, false)) {//notify
                ReentrantLock takeLock = this.takeLock;
                takeLock.lock();
                try {
                    notEmpty.signalAll();
                } finally {
                    takeLock.unlock();
                }
            }
        }

        @Override
        public void addDiscardedHandler(DiscardMessageHandler handler) {
            /** discards not supported */
        }

        @Override
        public void removeDiscardedHandler(DiscardMessageHandler handler) {
            /** discards not supported */
        }

        @Override
        public void clearDiscardedHandler() {
            /** discards not supported */
        }

        /**
         * @return always {@link Integer#MAX_VALUE} as queue is by nature non-bound.
         */
        @Override
        public int remainingCapacity() {
            return Integer.MAX_VALUE;
        }

        /**
         * <p> {@inheritDoc} </p>
         */
        @Override
        public void insert(Receivable receivable) {
            try {
                // Offer on this unbounded queue does not return false for a non-null element, so
                // only an exception counts as a failure.
                queue.offer(receivable);
            } catch (Exception e) {
                InboundMessage message = receivable.getMessage();
                if (message != null) {
                    // Messages reaching here are expected to implement MessageTracingSupport; the
                    // cast is unchecked and throws ClassCastException otherwise. A failed insert
                    // is reported only when a trace context exists, and no consumer is signalled.
                    Object context = ( (MessageTracingSupport) message ).getContext();
                    if (context != null) {
                        bufferInsertFailureHook(context, e.getMessage());
                    }
                }
                return;
            }
            // Inserters take the lock only when a consumer may be waiting. Consumers set the flag
            // under takeLock just before awaiting, and onNotEmpty signals under the same lock, so
            // a signal cannot fall between a consumer's locked re-check and its await.
            if (empty.get()) {//to minimize performance hit on lock
                onNotEmpty();
            }
        }

        /**
         * @return waits on the head of the {@link java.util.concurrent.ConcurrentLinkedQueue} if empty, removes it
         * from that queue and returns that element.
         * @throws PubSubPlusClientException if the thread is interrupted while it's waiting.
         * @throws com.jalverex.messaging.PubSubPlusClientException.RequestInterruptedException
         *  if waiting thread was interrupted.
         */
        @Override
        public Receivable consume() {
            Receivable r;
            try {
                // Poll without the lock first; the lock is taken only when the queue looks empty.
                for (;;) {
                    if ((r = queue.poll()) != null) {
                        return r;
                    }

                    try {
                        takeLock.lockInterruptibly();
                        boolean queueEmpty;
                        // Re-check under the lock, since an insert may have landed after the poll.
                        // The continue goes back to polling, and the finally block releases the
                        // lock on that path too.
                        if (!(queueEmpty = queue.isEmpty())) {
                            continue;
                        } else {
                            empty.set(queueEmpty);
                            // Any wakeup, spurious or not, returns to the loop, which polls again.
                            notEmpty.await();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new PubSubPlusClientException.RequestInterruptedException("Consume operation was interrupted", e);
                    } finally {
                        // lockInterruptibly can throw before the lock is acquired, so the unlock
                        // is guarded.
                        if (takeLock.isHeldByCurrentThread()) {
                            takeLock.unlock();
                        }
                    }
                }
            } finally {
                // Runs on every exit, including an interrupt. While awaitEmpty waits, the consumer
                // that leaves the queue empty opens the latch to release it.
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        /**
         * <p>Waits on the head of the {@link java.util.concurrent.ConcurrentLinkedQueue} if empty, until the specified
         * waiting time expires, then removes it from that queue and returns that element.</p> {@inheritDoc}
         */
        @Override
        public Receivable consume(long time, TimeUnit unit)
                throws PubSubPlusClientException.RequestInterruptedException {
            try {
                Receivable r;
                long nanos = unit.toNanos(time);
                for (;;) {
                    if ((r = queue.poll()) != null) {
                        return r;
                    } else if (nanos <= 0) {
                        empty.set(true);
                        return null;
                    }
                    try {
                        takeLock.lockInterruptibly();
                        boolean queueEmpty;
                        if (!(queueEmpty = queue.isEmpty())) {
                            continue;
                        } else {
                            empty.set(queueEmpty);
                            // awaitNanos returns the time left, so the total wait across several
                            // wakeups stays within the requested time.
                            nanos = notEmpty.awaitNanos(nanos);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new PubSubPlusClientException.RequestInterruptedException("Consume operation was interrupted", e);
                    } finally {
                        if (takeLock.isHeldByCurrentThread()) {
                            takeLock.unlock();
                        }
                    }
                }
            } finally {
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        /**
         * <p>Retrieves and removes element at the head of the {@link java.util.concurrent.ConcurrentLinkedQueue}, or
         * returns {@code null} if there is no element immediately. </p> {@inheritDoc}
         */
        @Override
        public Receivable consumeOrNull() {
            try {
                Receivable consumed = this.queue.poll();
                if (consumed == null) {
                    // A failed poll records emptiness, so the next insert takes the signalling
                    // path.
                    empty.set(queue.isEmpty());
                }
                return consumed;
            } finally {
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        /**
         * Returns true at once if the queue is already empty. Otherwise it closes the latch and
         * waits up to the timeout for a consumer to reopen it. It reports true only if the queue
         * is also still empty after that. The timeout value is interpreted in the given unit. The
         * latch is reopened and the flag cleared on every exit, so later calls start from the open
         * state.
         */
        @Override
        public boolean awaitEmpty(long timeout, TimeUnit unit) {
            if (this.queue.isEmpty()) {
                return true;//noop
            }
            try {
                this.inAwaitEmpty = true;
                long nanoTimeout = unit.toNanos(timeout);

                try {
                    // Re-checked after the flag is set, because a consumer that drained the queue
                    // before the flag was visible would not open the latch.
                    boolean turnedEmpty = this.queue.isEmpty();
                    if (turnedEmpty) {
                        empty.set(true);
                        return true;
                    }

                    emptyLatch.lock();

                    return emptyLatch.await(nanoTimeout, TimeUnit.NANOSECONDS)
                            &&//consider direct messages being still processed
                            this.queue.isEmpty();//check if everything consumed as ConcurrentLinkedQueue
                    // has weak consistency
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PubSubPlusClientException.RequestInterruptedException("Waiting during graceful " +
                            "termination was interrupted", e);
                } finally {
                    emptyLatch.open();
                }
            } finally {
                this.inAwaitEmpty = false;
            }
        }

        @Override
        public boolean isEmpty() {
            //here we can allow for slight inconsistency in favor of performance -> this.queue.isEmpty()
            return this.queue.isEmpty();
        }

        @Override
        public int size() {
            return this.queue.size();
        }

        @Override
        public void clear() {
            // Clearing opens the latch so any awaitEmpty waiter is released. It also resets the
            // flags to the empty state.
            this.queue.clear();
            this.empty.set(true);
            emptyLatch.open();
            this.inAwaitEmpty = false;
        }

        @Override
        public void clear(Consumer<Receivable> action) {
            // With an action, each removed element is handed to it in queue order, including
            // elements inserted while draining. A null action drops the elements without visiting
            // them.
            if (action != null) {
                Receivable r;
                while ((r = this.queue.poll()) != null) {
                    action.accept(r);
                }
            } else {
                this.queue.clear();
            }
            this.empty.set(true);
            emptyLatch.open();
            this.inAwaitEmpty = false;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // {@link ElasticCapacityAwareReceiverBuffer}
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * <h3> unbounded {@link ReceiverBuffer} implementation <i>backed</i> by
     * {@link java.util.concurrent.LinkedBlockingQueue}</h3>
     * <p>
     * Reports to a {@link CapacityChangeListener} when the number of buffered elements reaches the upper limit
     * on insert, and when it falls to the lower limit again on consume.
     *
     * @see ReceiverBuffer
     * @see ReceiverBuffers
     */
    @Internal
    @ProviderType
    class ElasticCapacityAwareReceiverBuffer implements ReceiverBuffer {

        private final LinkedBlockingQueue<Receivable> queue;

        private volatile boolean inAwaitEmpty = false;
        private final ReentrantLock takeLock = new ReentrantLock();
        private final ToggleLatch emptyLatch = new ToggleLatch();//use default impl
        private final int upperLimit;
        private final int lowerLimit;
        private final CapacityChangeListener capacityChangeListener;

        /**
         * False while capacity is normal and true after low() was reported. The compare-and-set on
         * each side makes low() and normal() alternate, each reported once per crossing.
         */
        private final AtomicBoolean lowNormalSwitch = new AtomicBoolean(false);

        /**
         * Main constructor.
         *
         * @param upperLimit             queue upper limit value
         * @param lowerLimit             queue lower limit value
         * @param capacityChangeListener queue capacity event listener
         */
        public ElasticCapacityAwareReceiverBuffer(int upperLimit, int lowerLimit, CapacityChangeListener capacityChangeListener) {
            this.upperLimit = upperLimit;
            this.lowerLimit = lowerLimit;
            this.capacityChangeListener = capacityChangeListener;
            queue = new LinkedBlockingQueue<>();
            this.emptyLatch.open();
        }

        /**
         * noop - no discards
         */
        @Override
        public void addDiscardedHandler(DiscardMessageHandler handler) {
        }

        /**
         * noop - no discards
         */
        @Override
        public void removeDiscardedHandler(DiscardMessageHandler handler) {
        }

        /**
         * noop - no discards
         */
        @Override
        public void clearDiscardedHandler() {
        }

        /**
         * @return always {@link Integer#MAX_VALUE} as queue is by nature non-bound.
         */
        @Override
        public int remainingCapacity() {
            return Integer.MAX_VALUE;
        }

        /**
         * <p> {@inheritDoc} </p>
         */
        @Override
        public void insert(Receivable receivable) {
            try {
                queue.offer(receivable);
            } catch (Exception e) {
                InboundMessage message = receivable.getMessage();
                if (message != null) {
                    Object context = ( (MessageTracingSupport) message ).getContext();
                    if (context != null) {
                        bufferInsertFailureHook(context, e.getMessage());
                    }
                }
                return;
            }
            // Capacity reports are suppressed while awaitEmpty is waiting for the buffer to drain.
            if (!inAwaitEmpty) {
                // Example with limits 510 and 306: low() fires when an insert leaves 510 or more
                // elements. normal() fires only after consumes bring the size down to 306 or
                // fewer, so the listener does not flap around a single threshold.
                if (this.queue.size() >= upperLimit) {
                    if (lowNormalSwitch.compareAndSet(false, true)) {
                        // The listener is called on the inserting thread without a null check, so
                        // a non-null listener is required.
                        capacityChangeListener.low();
                    }
                }
            }
        }

        /**
         * @return waits on the head of the {@link java.util.concurrent.LinkedBlockingQueue} if empty, removes it
         * from that queue and returns that element.
         * @throws PubSubPlusClientException if the thread is interrupted while it's waiting.
         * @throws com.jalverex.messaging.PubSubPlusClientException.RequestInterruptedException
         *  if waiting thread was interrupted.
         */
        @Override
        public Receivable consume() {
            Receivable r = null;
            try {
                r = this.queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Consume operation was interrupted", e);
            } finally {
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
                // Runs even when take was interrupted, so the size check happens whether or not an
                // element was returned.
                if (!inAwaitEmpty) {
                    if (this.queue.size() <= lowerLimit) {
                        if (lowNormalSwitch.compareAndSet(true, false)) {
                            capacityChangeListener.normal();
                        }
                    }
                }
            }
            return r;
        }

        /**
         * <p>Waits on the head of the {@link java.util.concurrent.LinkedBlockingQueue} if empty, until the specified
         * waiting time expires, then removes it from that queue and returns that element.</p> {@inheritDoc}
         */
        @Override
        public Receivable consume(long time, TimeUnit unit)
                throws PubSubPlusClientException.RequestInterruptedException {
            Receivable r = null;
            try {
                r = this.queue.poll(time, unit);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Consume operation was interrupted", e);
            } finally {
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
                if (!inAwaitEmpty) {
                    if (this.queue.size() <= lowerLimit) {
                        if (lowNormalSwitch.compareAndSet(true, false)) {
                            capacityChangeListener.normal();
                        }
                    }
                }
            }
            return r;
        }

        /**
         * <p>Retrieves and removes element at the head of the {@link java.util.concurrent.LinkedBlockingQueue}, or
         * returns {@code null} if there is no element immediately. </p> {@inheritDoc}
         */
        @Override
        public Receivable consumeOrNull() {

            try {
                return this.queue.poll();
            } finally {
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
                if (!inAwaitEmpty) {
                    if (this.queue.size() <= lowerLimit) {
                        if (lowNormalSwitch.compareAndSet(true, false)) {
                            capacityChangeListener.normal();
                        }
                    }
                }
            }
        }

        @Override
        public boolean awaitEmpty(long timeout, TimeUnit unit) {
            if (this.queue.isEmpty()) {
                return true;//noop
            }
            try {
                this.inAwaitEmpty = true;
                long nanoTimeout = unit.toNanos(timeout);

                try {
                    boolean turnedEmpty = this.queue.isEmpty();
                    if (turnedEmpty) {
                        return true;
                    }

                    emptyLatch.lock();
                    return emptyLatch.await(nanoTimeout, TimeUnit.NANOSECONDS)
                            &&//consider messages being still processed
                            this.queue.isEmpty();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PubSubPlusClientException.RequestInterruptedException("Waiting during graceful " +
                            "termination was interrupted", e);
                } finally {
                    emptyLatch.open();
                }
            } finally {
                this.inAwaitEmpty = false;
            }
        }

        @Override
        public boolean isEmpty() {
            //here we can allow for slight inconsistency in favor of performance -> this.queue.isEmpty()
            return this.queue.isEmpty();
        }

        @Override
        public int size() {
            return this.queue.size();
        }

        @Override
        public void clear() {
            this.queue.clear();
            emptyLatch.open();
            this.inAwaitEmpty = false;
        }

        @Override
        public void clear(Consumer<Receivable> action) {
            if (action != null) {
                Receivable r;
                while ((r = this.queue.poll()) != null) {
                    action.accept(r);
                }
            } else {
                this.queue.clear();
            }
            emptyLatch.open();
            this.inAwaitEmpty = false;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // {@link DropLatestReceiverBuffer}
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * <h3> capacity bound {@link ReceiverBuffer} implementation <i>backed</i> by
     * {@link java.util.concurrent.LinkedBlockingQueue}</h3>
     * <p>
     * When the buffer is full, the element being inserted is dropped and discard handlers are notified.
     * The next element inserted after a drop is marked with a discard indication.
     * <p>
     * Capacity is provided in constructor {@link #DropLatestReceiverBuffer(int, Manageable.ApiMetricsCollector)}
     * </p>
     *
     * @see ReceiverBuffer
     * @see ReceiverBuffers
     * @see #DropLatestReceiverBuffer(int, Manageable.ApiMetricsCollector)
     */
    @Internal
    @ProviderType
    class DropLatestReceiverBuffer implements ReceiverBuffer {

        private final LinkedBlockingQueue<Receivable> queue;

        private final AtomicBoolean dropped = new AtomicBoolean(false);

        /**
         * Notification iterates a snapshot of this copy-on-write list, so handlers added or
         * removed during a notification do not affect it. A handler added twice is called twice,
         * and one remove takes out one occurrence.
         */
        private final CopyOnWriteArrayList<DiscardMessageHandler> discardMessageHandlers = new CopyOnWriteArrayList<>();

        private volatile boolean inAwaitEmpty = false;
        private final ToggleLatch emptyLatch = new ToggleLatch();//use default impl

        private final Manageable.ApiMetricsCollector metricsCollector;


        /**
         * Main constructor.
         */
        public DropLatestReceiverBuffer(int capacity, Manageable.ApiMetricsCollector metricsCollector) {
            this.queue = new LinkedBlockingQueue<>(capacity);
            this.metricsCollector = metricsCollector;
            this.emptyLatch.open();//initially empty
        }


        @Override
        public void addDiscardedHandler(DiscardMessageHandler handler) {
            discardMessageHandlers.add(handler);
        }

        @Override
        public void removeDiscardedHandler(DiscardMessageHandler handler) {
            discardMessageHandlers.remove(handler);
        }

        @Override
        public void clearDiscardedHandler() {
            discardMessageHandlers.clear();
        }

        @Override
        public int remainingCapacity() {
            return this.queue.remainingCapacity();
        }

        @Override
        public void insert(Receivable receivable) {
            boolean inserted;
            try {
                inserted = this.queue.offer(receivable);
            } catch (Exception e) {
                InboundMessage message = receivable.getMessage();
                if (message != null) {
                    Object context = ( (MessageTracingSupport) message ).getContext();
                    if (context != null) {
                        bufferInsertFailureHook(context, e.getMessage());
                    }
                }
                return;
            }
            if (!inserted) {

                // Drop-latest keeps the buffered elements and discards the incoming one. The
                // handlers and the trace hook receive the rejected receivable on the inserting
                // thread.
                dropped.set(true);
                discarded(receivable);

                InboundMessage message = receivable.getMessage();
                if (message != null) {
                    Object context = ( (MessageTracingSupport) message ).getContext();
                    if (context != null) {
                        bufferDiscardHook(context, "Message discarded due to full buffer (DROP_LATEST)");
                    }
                }
            } else {
                // The compare-and-set clears the flag, so only the first element accepted after a
                // run of drops is marked and counted. Example: with capacity 2 holding A and B, C
                // and D are dropped, then A is consumed and E is inserted. Only E is marked, and
                // the metric rises by one.
                boolean insertedAfterDrop = dropped.compareAndSet(true, false);//items were dropped before
                if (insertedAfterDrop) {
                    receivable.indicateDiscard();

                    if (this.metricsCollector != null) {
                        this.metricsCollector.incrementMetric(Manageable.ApiMetrics.Metric.INTERNAL_DISCARD_NOTIFICATIONS);
                    }
                }
            }
        }

        @Override
        public Receivable consume() throws PubSubPlusClientException.RequestInterruptedException {
            try {
                return this.queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Consume operation was interrupted", e);
            } finally {

                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        @Override
        public Receivable consume(long time, TimeUnit unit)
                throws PubSubPlusClientException.RequestInterruptedException {
            try {
                return this.queue.poll(time, unit);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Consume operation was interrupted", e);
            } finally {
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        @Override
        public Receivable consumeOrNull() {

            try {
                return this.queue.poll();
            } finally {
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        @Override
        public boolean awaitEmpty(long timeout, TimeUnit unit) {
            if (this.queue.isEmpty()) {
                return true;//noop
            }
            try {
                this.inAwaitEmpty = true;
                long nanoTimeout = unit.toNanos(timeout);

                try {
                    boolean turnedEmpty = this.queue.isEmpty();
                    if (turnedEmpty) {
                        return true;
                    }

                    emptyLatch.lock();
                    return emptyLatch.await(nanoTimeout, TimeUnit.NANOSECONDS)
                            &&//consider direct messages being still processed
                            this.queue.isEmpty();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PubSubPlusClientException.RequestInterruptedException("Waiting during graceful " +
                            "termination was interrupted", e);
                } finally {
                    emptyLatch.open();
                }
            } finally {
                this.inAwaitEmpty = false;
            }
        }

        @Override
        public boolean isEmpty() {
            //here we can allow for slight inconsistency in favor of performance -> this.queue.isEmpty()
            return this.queue.isEmpty();
        }

        @Override
        public int size() {
            return this.queue.size();
        }

        @Override
        public void clear() {
            this.queue.clear();
            emptyLatch.open();
            this.inAwaitEmpty = false;
        }

        @Override
        public void clear(Consumer<Receivable> action) {
            if (action != null) {
                Receivable r;
                while ((r = this.queue.poll()) != null) {
                    action.accept(r);
                }
            } else {
                this.queue.clear();
            }
            emptyLatch.open();
            this.inAwaitEmpty = false;
        }

        /**
         * Handlers run on the inserting thread in registration order. An exception from one
         * handler stops the rest and propagates out of insert.
         */
        void discarded(Receivable r) {
            this.discardMessageHandlers.forEach(h -> h.onDiscardedMessage(r));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // {@link DropOldestReceiverBuffer}
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * <h3> capacity bound {@link ReceiverBuffer} implementation <i>backed</i> by
     * {@link java.util.concurrent.LinkedBlockingQueue}</h3>
     * <p>
     * When the buffer is full, the oldest element is dropped to make room for the one being inserted and discard
     * handlers are notified. The next element consumed after a drop is marked with a discard indication.
     * <p>
     * Capacity is provided in constructor {@link #DropOldestReceiverBuffer(int, Manageable.ApiMetricsCollector)}
     * </p>
     *
     * @see ReceiverBuffer
     * @see ReceiverBuffers
     * @see #DropOldestReceiverBuffer(int, Manageable.ApiMetricsCollector)
     */
    @Internal
    @ProviderType
    class DropOldestReceiverBuffer implements ReceiverBuffer {

        private final LinkedBlockingQueue<Receivable> queue;

        private final AtomicBoolean dropped = new AtomicBoolean(false);

        private final CopyOnWriteArrayList<DiscardMessageHandler> discardMessageHandlers = new CopyOnWriteArrayList<>();

        /**
         * Guards only the full-buffer path of insert.
         */
        final ReentrantLock lock = new ReentrantLock();

        private volatile boolean inAwaitEmpty = false;
        private final ToggleLatch emptyLatch = new ToggleLatch();//use default impl

        private final Manageable.ApiMetricsCollector metricsCollector;


        /**
         * Main constructor.
         */
        public DropOldestReceiverBuffer(int capacity, Manageable.ApiMetricsCollector metricsCollector) {
            this.queue = new LinkedBlockingQueue<>(capacity);
            this.metricsCollector = metricsCollector;
            this.emptyLatch.open();//initially empty
        }


        @Override
        public void addDiscardedHandler(DiscardMessageHandler handler) {
            discardMessageHandlers.add(handler);
        }

        @Override
        public void removeDiscardedHandler(DiscardMessageHandler handler) {
            discardMessageHandlers.remove(handler);
        }

        @Override
        public void clearDiscardedHandler() {
            discardMessageHandlers.clear();
        }

        @Override
        public int remainingCapacity() {
            return this.queue.remainingCapacity();
        }

        @Override
        public void insert(Receivable receivable)
                throws PubSubPlusClientException.RequestInterruptedException {
            boolean inserted;
            try {
                inserted = this.queue.offer(receivable);
            } catch (Exception e) {
                InboundMessage message = receivable.getMessage();
                if (message != null) {
                    Object context = ( (MessageTracingSupport) message ).getContext();
                    if (context != null) {
                        bufferInsertFailureHook(context, e.getMessage());
                    }
                }
                return;
            }
            if (inserted) {
                return;
            }

            // Only the full-buffer path takes this lock, so inserting threads serialise their
            // drop-and-retry. The fast-path offer above stays lock-free, so a concurrent insert
            // can still fill the slot just freed; that is why the loop retries and may drop
            // another head.
            ReentrantLock l = this.lock;
            try {
                l.lockInterruptibly();
                while (true) {
                    // Each pass removes the current head to make room. If consumers emptied the
                    // queue meanwhile, poll returns null and the offer is retried without dropping
                    // anything.
                    Receivable droppedHead = this.queue.poll();
                    if (droppedHead != null) {
                        notifyOnDiscarded(droppedHead);
                        // The consume methods read this flag and mark the next element taken after
                        // any drop. Several drops before that consume still produce a single mark.
                        // Example: with capacity 2 holding A and B, inserting C drops A, leaving B
                        // and C, and the next consume marks B.
                        dropped.set(true);

                        InboundMessage droppedMessage = droppedHead.getMessage();
                        if (droppedMessage != null) {
                            Object context = ( (MessageTracingSupport) droppedMessage ).getContext();
                            if (context != null) {
                                bufferDiscardHook(context, "Message discarded due to full buffer (DROP_OLDEST)");
                            }
                        }

                        boolean reinserted;
                        try {
                            reinserted = this.queue.offer(receivable);
                        } catch (Exception e) {
                            InboundMessage msg = receivable.getMessage();
                            if (msg != null) {
                                Object ctx = ( (MessageTracingSupport) msg ).getContext();
                                if (ctx != null) {
                                    bufferInsertFailureHook(ctx, e.getMessage());
                                }
                            }
                            return;
                        }
                        if (reinserted) {
                            return;
                        }
                    } else {
                        boolean reinserted;
                        try {
                            reinserted = this.queue.offer(receivable);
                        } catch (Exception e) {
                            InboundMessage msg = receivable.getMessage();
                            if (msg != null) {
                                Object ctx = ( (MessageTracingSupport) msg ).getContext();
                                if (ctx != null) {
                                    bufferInsertFailureHook(ctx, e.getMessage());
                                }
                            }
                            return;
                        }
                        if (reinserted) {
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // If the wait for the lock is interrupted, the receivable is not buffered and only
                // the insert failure hook reports it.
                InboundMessage message = receivable.getMessage();
                if (message != null) {
                    Object context = ( (MessageTracingSupport) message ).getContext();
                    if (context != null) {
                        bufferInsertFailureHook(context, "Insert operation interrupted");
                    }
                }
                return;
            } finally {
                if (l.isHeldByCurrentThread()) {
                    l.unlock();
                }
            }
        }

        @Override
        public Receivable consume() throws PubSubPlusClientException.RequestInterruptedException {
            Receivable r = null;
            try {
                // The element is assigned inside the return so the finally block can see it. When
                // take is interrupted, r stays null and nothing is marked.
                return r = this.queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Consume operation was interrupted", e);
            } finally {
                if (r != null) {
                    // Only the first element taken after one or more drops is marked, and the
                    // metric is counted once for it.
                    boolean pulledAfterDrop = dropped.compareAndSet(true, false);//items were dropped before
                    if (pulledAfterDrop) {
                        r.indicateDiscard();

                        if (this.metricsCollector != null) {
                            this.metricsCollector.incrementMetric(Manageable.ApiMetrics.Metric.INTERNAL_DISCARD_NOTIFICATIONS);
                        }
                    }
                }

                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        @Override
        public Receivable consume(long time, TimeUnit unit)
                throws PubSubPlusClientException.RequestInterruptedException {
            Receivable r = null;
            try {
                return r = this.queue.poll(time, unit);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Consume operation was interrupted", e);
            } finally {
                if (r != null) {
                    // Same marking as in consume(), applied only when an element arrived within
                    // the timeout.
                    boolean pulledAfterDrop = dropped.compareAndSet(true, false);//items were dropped before
                    if (pulledAfterDrop) {
                        r.indicateDiscard();

                        if (this.metricsCollector != null) {
                            this.metricsCollector.incrementMetric(Manageable.ApiMetrics.Metric.INTERNAL_DISCARD_NOTIFICATIONS);
                        }
                    }
                }

                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        @Override
        public Receivable consumeOrNull() {
            Receivable r = null;
            try {
                return r = this.queue.poll();
            } finally {
                if (r != null) {
                    // Same marking as in consume(); an empty poll leaves the flag set for the next
                    // element.
                    boolean pulledAfterDrop = dropped.compareAndSet(true, false);//items were dropped before
                    if (pulledAfterDrop) {
                        r.indicateDiscard();

                        if (this.metricsCollector != null) {
                            this.metricsCollector.incrementMetric(Manageable.ApiMetrics.Metric.INTERNAL_DISCARD_NOTIFICATIONS);
                        }
                    }
                }
                if (inAwaitEmpty) {//possibility to check isEmpty empty as can be switched any milisecond
                    if (this.queue.isEmpty()) {
                        emptyLatch.open();
                    }
                }
            }
        }

        @Override
        public boolean awaitEmpty(long timeout, TimeUnit unit) {
            if (this.queue.isEmpty()) {
                return true;//noop
            }
            try {
                this.inAwaitEmpty = true;
                long nanoTimeout = unit.toNanos(timeout);

                try {
                    boolean turnedEmpty = this.queue.isEmpty();
                    if (turnedEmpty) {
                        return true;
                    }

                    emptyLatch.lock();
                    return emptyLatch.await(nanoTimeout, TimeUnit.NANOSECONDS)
                            &&//consider direct messages being still processed
                            this.queue.isEmpty();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PubSubPlusClientException.RequestInterruptedException("Waiting during graceful " +
                            "termination was interrupted", e);
                } finally {
                    emptyLatch.open();
                }
            } finally {
                this.inAwaitEmpty = false;
            }
        }

        @Override
        public boolean isEmpty() {
            //here we can allow for slight inconsistency in favor of performance -> this.queue.isEmpty()
            return this.queue.isEmpty();
        }

        @Override
        public int size() {
            return this.queue.size();
        }

        @Override
        public void clear() {
            this.queue.clear();
            emptyLatch.open();
            this.inAwaitEmpty = false;
        }

        @Override
        public void clear(Consumer<Receivable> action) {
            if (action != null) {
                Receivable r;
                while ((r = this.queue.poll()) != null) {
                    action.accept(r);
                }
            } else {
                this.queue.clear();
            }
            emptyLatch.open();
            this.inAwaitEmpty = false;
        }

        /**
         * Handlers run on the inserting thread, under the insert lock, in registration order.
         */
        void notifyOnDiscarded(Receivable r) {
            this.discardMessageHandlers.forEach(h -> h.onDiscardedMessage(r));
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // {@link CapacityChangeListener}
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Internal
    @ProviderType
    interface CapacityChangeListener {

        /**
         * Called once when an insert leaves the buffer at or above the upper limit.
         */
        void low();

        /**
         * Called once, after low(), when consumes bring the size to the lower limit or below.
         */
        void normal();

    }


}
