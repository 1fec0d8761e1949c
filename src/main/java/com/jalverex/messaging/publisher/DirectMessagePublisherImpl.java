/*
 * Publishes messages asynchronously. Each publish call checks the lifecycle state and inserts a
 * message and destination pair into a publisher buffer. A single daemon dispatcher thread, started
 * by onStart, drains that buffer and sends each message through a JCSMP XMLMessageProducer. The
 * AtomicInteger stateHolder moves from not started to started to terminated, and the volatile
 * gracefulShutdownInProgress flag lets the dispatcher keep draining after the state is already
 * terminated. Every termination path goes through onTerminate, whether it is requested with or
 * without a grace period or forced by a service interruption or session closure; the
 * post-termination task it runs closes the buffer, counts discarded messages and stops the
 * dispatcher. Send failures go to an optional listener on a separate error thread, and overridable
 * hooks receive tracing contexts.
 */
package com.jalverex.messaging.publisher;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.trace.propagation.MessageTracingSupport;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.ManageablePublisher;
import com.jalverex.messaging.util.PublisherCongestionNotificationDispatcher;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.async.ExtendedCompletableFuture;
import com.jalverex.messaging.util.async.ThreadFactories;
import com.jalverex.messaging.util.internal.BiTask;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.Task;
import com.jalverex.messaging.util.internal.TerminationEventImpl;
import com.jalverex.messaging.util.internal.TerminationNotificationDispatcher;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.ClosedFacilityException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPInterruptedException;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;
import com.solacesystems.jcsmp.XMLMessageProducer;
import com.solacesystems.jcsmp.statistics.StatType;

import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * DirectMessagePublisherImpl is to be used to publish messages to potentially multiple destinations.
 * Message publishing is done asynchronously.
 * Use of message builder is not required but is encouraged.
 *
 */
@Internal
@ProviderType
public class DirectMessagePublisherImpl implements DirectMessagePublisher {

    /**
     * Volatile because onStart writes it on the starting thread while the dispatcher thread reads
     * it; the dispatcher keeps a local copy and re-reads this field after a closed producer or a
     * send failure.
     */
    private volatile XMLMessageProducer producer;
    /**
     * Delivers failure events to the application listener on its own single-thread executor, so
     * listener code runs off the dispatcher thread; that executor is shut down at the end of every
     * onTerminate.
     */
    private final PublishFailureNotificationDispatcher errorNotificationDispatcher;
    private final MessagingServiceInternalView serviceInternalView;
    private final TypedProperties publisherConfiguration;
    //producer buffer for messages to be published asynchronously
    private final PublisherBuffers.PublisherBuffer<Topic> buffer;
    /**
     * Handler given to the producer when it is created; only handleErrorEx does any work, turning
     * asynchronous send errors reported by JCSMP into a hook call, a log entry and a failure
     * notification.
     */
    private final JCSMPStreamingPublishCorrelatingEventHandler publishEventHandler;
    //non graceful termination can occur due to service termination (e.g. disrupted connectivity, server side closure etc) or non-graceful termination attempt
    private final MessagingService.ServiceInterruptionListener serviceInterruptionListener;
    /**
     * Registered in onStart together with the service interruption listener; onTerminate removes
     * both.
     */
    private final ClientSession.ClientSessionStateListener closedSessionListener;
    private final OutboundMessageBuilder messageBuilder;
    /**
     * Post-termination task for terminations where no caller waits for a lost-message count: start
     * failure, start cancellation, service interruption, session closure and a dispatcher without
     * a producer.
     */
    private final Task<DirectMessagePublisherImpl> postTerminationClearBufferSilentTask;
    /**
     * Reports buffer readiness changes to the readiness listener; it is detached from the buffer
     * and closed in onTerminate.
     */
    private final PublisherCongestionNotificationDispatcher bufferCongestionNotificationDispatcher;
    /**
     * Tells the termination listener about terminations the application did not request;
     * onTerminate closes it in its finally block.
     */
    private final TerminationNotificationDispatcher terminationNotificationDispatcher;
    private final ManageablePublisher.DirectPublisherInfo publisherInfo;
    /**
     * Runs the buffer-draining loop on one daemon thread; each post-termination task stops it with
     * shutdownNow, which interrupts a blocked consume, sleep or send.
     */
    private final ExecutorService publisherBotExecutorService;
    /**
     * The values are ordered, so a getAndSet result below STATE_TERMINATED tells the caller that
     * it made the transition to terminated.
     */
    static final int STATE_NOT_STARTED = 0;
    static final int STATE_STARTED = 1;
    static final int STATE_TERMINATED = 2;
    /**
     * Shared by caller threads, session listeners and the dispatcher. In this class it only moves
     * forward: from 0 to 1 by compareAndSet in startAsync, and to 2 by set or getAndSet.
     */
    final AtomicInteger stateHolder = new AtomicInteger(STATE_NOT_STARTED);
    /**
     * Taken from the static generator; the first instance gets 1 and the instance name
     * DirectMessagePublisher@1, which also prefixes the names of both executor threads.
     */
    private final long id;
    private final String instanceName;

    /**
     * True from the pre-termination step of terminateAsync until its grace wait ends. While it is
     * set, isReady is false, validatePublisher rejects publishes, and the dispatcher loop keeps
     * running even though the state is already terminated.
     */
    private volatile boolean gracefulShutdownInProgress = false;

    /**
     * Static, so the ids of all publishers in the JVM come from one counter and are distinct.
     */
    private static final AtomicLong instanceIdGenerator = new AtomicLong(0);
    private static final Log logger = LogFactory.getLog(DirectMessagePublisherImpl.class);

    /**
     * Customer specific processing hook executed after a message was handed over to the producer.
     * Application programmers may override this behaviour by extending this class.
     *
     * @param ctx application provided context objet used by message tracing instrumentation.
     */
    public void publishCompleteHook(Object ctx) {
        //noop: allow customer to override
    }

    /**
     * Customer specific processing hook executed during processing of publish message failures.
     * Application programmers may override this behaviour by extending this class.
     *
     * @param ctx              application provided context objet used by message tracing instrumentation.
     * @param exceptionMessage exception occured during publish operation.
     */
    public void publishFailureHook(Object ctx, String exceptionMessage) {
        //noop: allow customer to override
    }

    /**
     * Called from the producer event handler when JCSMP reports an asynchronous send error whose
     * correlation key carries a non-null tracing context; the default does nothing.
     */
    public void postSendErrorHook(Object ctx, String exceptionMessage) {
        //noop: allow customer to override
    }


    /**
     * Creates default instance of direct message publisher.
     *
     * @param serviceInternalView  representation of messaging service to which the publisher belongs.
     * @param publisherConfiguration contains publish buffer initial parameters and is used as a runtime publisher configuration store.
     */
    public DirectMessagePublisherImpl(MessagingServiceInternalView serviceInternalView, TypedProperties publisherConfiguration, OutboundMessageBuilder messageBuilder) {
        // incrementAndGet gives the first instance id 1, never 0.
        this.id = instanceIdGenerator.incrementAndGet();
        this.instanceName = "DirectMessagePublisher@" + this.id;
        // Created in the constructor; a single-thread executor starts its worker thread only when
        // the first task is submitted, which happens in onStart.
        this.publisherBotExecutorService = Executors.newSingleThreadExecutor(new ThreadFactories.NamedDaemonThreadFactory(instanceName + "-message-dispatcher"));
        this.publisherInfo = new DirectPublisherInfoImpl();

        this.serviceInternalView = serviceInternalView;
        this.terminationNotificationDispatcher = new TerminationNotificationDispatcher();
        this.errorNotificationDispatcher = new PublishFailureNotificationDispatcher();
        // A builder of the internal implementation type is switched to direct-publisher mode
        // before the byte and String publish overloads use it; any other builder type is kept
        // unchanged.
        this.messageBuilder = configureMessageBuilder(messageBuilder);
        this.publishEventHandler = new JCSMPStreamingPublishCorrelatingEventHandler() {
            @Override
            public void responseReceivedEx(Object key) {
                // no-op: publishCompleteHook is invoked right after a message is sent
            }

            @Override
            public void handleErrorEx(Object correlationKey, JCSMPException cause, long timestamp) {
                // Only correlation keys that implement MessageTracingSupport can carry a context.
                // For any other key, including null, the hook is skipped, but the error is still
                // logged and dispatched.
                if (correlationKey instanceof MessageTracingSupport){
                    Object context = ((MessageTracingSupport) correlationKey).getContext();
                    if (context != null) {
                        postSendErrorHook(context, cause.getMessage());
                    }
                }
                if (logger.isErrorEnabled()) {
                    logger.error(instanceName + " encountered problem during message publishing.", cause);
                }
                // Dispatched without a publishable, so the failure event carries the empty
                // Publishable.none() values and the timestamp JCSMP supplied.
                errorNotificationDispatcher.onException(cause, timestamp);
            }

            //these are legacy callback methods, no need to implement
            @Override
            public void handleError(String messageId, JCSMPException cause, long timestamp) {
            }

            @Override
            public void responseReceived(String messageId) {
            }

        };

        this.publisherConfiguration = publisherConfiguration;
        // Buffer settings come from the publisher configuration, and buffer activity is recorded
        // in the service's API metrics collector.
        this.buffer = PublisherBuffers.createBuffer(this.publisherConfiguration, this.serviceInternalView.getApiMetricsCollector());

        //Post termination action that clears the remaining messages from the buffer
        //that have not been processed by the consumer-producer pair.
        //Is to be executed in non-graceful publisher termination scenarios (for which no exception is expected).
        this.postTerminationClearBufferSilentTask = (publisher) -> {
            try {
                //watch if there are any messages left in buffer and register them as potentially lost.
                int lostMessages = publisher.buffer.size();
                // The size is read before close so that the count reflects what was still queued.
                // For example, 3 queued messages raise PUBLISH_MESSAGES_TERMINATION_DISCARDED by 3
                // and log a warning, while 0 leaves the metric alone.
                boolean bufferEmpty = lostMessages < 1;
                // Close is given the discard callback, so queued messages with a tracing context
                // get publishFailureHook with a termination reason.
                publisher.buffer.close(publisher::invokePublishFailureHookForDiscardedMessage);
                if (!bufferEmpty) {
                    publisher.serviceInternalView.getApiMetricsCollector().increaseMetric(Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, lostMessages);
                    if (logger.isWarnEnabled()) {
                        logger.warn(publisher.instanceName + " non-gracefully terminated before all buffered messages were processed.");
                    }
                }
            } catch (PubSubPlusClientException.RequestInterruptedException e) {
                // An interrupted close is only logged; execution then continues to the dispatcher
                // shutdown below.
                if (logger.isWarnEnabled()) {
                    logger.warn("Non-graceful termination of " + publisher.instanceName + " was interrupted");
                }
            }
            //when publisher is terminated by closing the service, the message dispatcher needs to be shutdown
            if (!publisherBotExecutorService.isShutdown()) {
                // shutdownNow interrupts the dispatcher thread so its loop can leave a blocking
                // consume or sleep.
                publisherBotExecutorService.shutdownNow();
            }
        };

        this.serviceInterruptionListener = new MessagingService.ServiceInterruptionListener() {
            @Override
            public void onServiceInterrupted(MessagingService.ServiceEvent e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Shutting down publisher due to Service interruption");
                }
                // getAndSet lets only the first of competing terminations notify and clean up.
                // From state 1 it returns 1, below 2, so the listener is notified and onTerminate
                // runs; if terminate already set 2, both steps are skipped.
                if (stateHolder.getAndSet(STATE_TERMINATED) < STATE_TERMINATED) {
                    // The listener is notified before onTerminate because onTerminate closes the
                    // termination dispatcher in its finally block.
                    terminationNotificationDispatcher.onTermination(new TerminationEventImpl(e.getTimestamp(), e.getMessage(), e.getCause()));
                    onTerminate(null, postTerminationClearBufferSilentTask);
                }
                //Make sure we close our producer
                if (producer != null) {
                    // The producer is closed even when the state was already terminated, since
                    // onTerminate and the task bodies shown here never close the producer.
                    producer.close();
                }
            }
        };

        //to catch events and clearly state the reason for failed publish (typically client closed)
        this.closedSessionListener = new ClientSession.ClientSessionStateListener() {
            @Override
            public void onClientSessionStateChange(ClientSession.ClientSessionStateChangeEvent event) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Shutting down publisher due to service closure");
                }
                // Same guarded transition as the interruption listener, here triggered by a client
                // session state change.
                if (stateHolder.getAndSet(STATE_TERMINATED) < STATE_TERMINATED) {
                    terminationNotificationDispatcher.onTermination(new TerminationEventImpl(event.getTimestamp(), event.getMessage(), event.getCause()));
                    onTerminate(null, postTerminationClearBufferSilentTask);
                }
                //Make sure we close our producer
                if (producer != null) {
                    // As above, the producer is closed whether or not this event performed the
                    // termination.
                    producer.close();
                }
            }
        };

        this.bufferCongestionNotificationDispatcher = new PublisherCongestionNotificationDispatcher(this);
        // The congestion monitor is attached for the life of the publisher; onTerminate detaches
        // it by passing null with -1.
        this.buffer.setBufferCongestionMonitor(bufferCongestionNotificationDispatcher, 1);
    }

    @Override
    public ManageablePublisher.DirectPublisherInfo publisherInfo() {
        // Returns the single info object built in the constructor; it reads the instance name and
        // id live from this publisher.
        return publisherInfo;
    }

    @Override
    public DirectMessagePublisher start() {
        // An already started publisher returns at once. A terminated one falls through, and
        // startAsync throws IllegalStateException.
        if (STATE_STARTED == stateHolder.get()) {
            return this;
        }
        try {
            // startAsync can throw IllegalStateException directly, before any future exists, when
            // the service is disconnected or the publisher is terminated; those exceptions
            // propagate unchanged.
            this.startAsync().get();
        } catch (ExecutionException e) { //potential publisher state as coordinator: ERROR/TERMINATED
            Throwable t = e.getCause();
            if (t != null) {
                // The cause is unwrapped so callers see the same PubSubPlusClientException or
                // IllegalStateException they would get from a direct call; any other cause is
                // wrapped in PubSubPlusClientException.
                if (t instanceof PubSubPlusClientException) {
                    throw (PubSubPlusClientException) t;
                } else if (t instanceof IllegalStateException) {
                    throw (IllegalStateException) t;
                } else {
                    throw new PubSubPlusClientException(t);
                }
            } else { //basically impossible according to ExecutionException api
                // With no cause, start only logs the error and still returns this.
                if (logger.isErrorEnabled()) {
                    logger.error(instanceName + " failed to start");
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared before reporting the interruption.
            Thread.currentThread().interrupt();
            throw new PubSubPlusClientException.RequestInterruptedException("Publisher start was canceled", e);
        } catch (CancellationException e) {
            // A cancelled start future is reported with the same exception type as an interrupted
            // wait.
            throw new PubSubPlusClientException.RequestInterruptedException("Publisher start was canceled", e);
        }
        return this;
    }

    @Override
    public void terminate(long gracePeriod) throws PubSubPlusClientException {
        // A grace period of 0 terminates immediately and reports discarded messages through
        // terminateNow. Any other value goes through terminateAsync, whose validation rejects
        // anything below 1, so negative values fail there.
        if (gracePeriod == 0L) {
            this.terminateNow();
        } else {
            try {
                // terminateAsync does all its work on the calling thread and returns an already
                // completed future, so get does not wait here.
                terminateAsync(gracePeriod).get();
            } catch (ExecutionException e) {
                Throwable t = e.getCause();
                if (t != null) {
                    if (t instanceof PubSubPlusClientException) {
                        throw (PubSubPlusClientException) t;
                    } else if (t instanceof IllegalStateException) {
                        throw (IllegalStateException) t;
                    } else {
                        throw new PubSubPlusClientException(t);
                    }
                } else { //basically impossible according to ExecutionException api
                    // Unlike start, a missing cause is not ignored: the ExecutionException itself
                    // is wrapped and thrown.
                    throw new PubSubPlusClientException(e);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Publisher termination was canceled", e);
            }
        }
    }

    /**
     * Static task that gets the publisher and a counter. It writes the number of discarded
     * messages into the counter so terminateNow can turn it into an exception after onTerminate
     * returns.
     */
    private static final BiTask<DirectMessagePublisherImpl, AtomicInteger> postTerminateNowTask = (publisher, lostMessages) -> {
        try {
            int bufferSize = publisher.buffer.size();
            boolean bufferEmpty = bufferSize < 1;
            publisher.buffer.close(publisher::invokePublishFailureHookForDiscardedMessage);
            if (!bufferEmpty) {
                // The counter is set only for a non-empty buffer. For example, 5 queued messages
                // set it to 5, raise the discard metric by 5 and make terminateNow throw with a
                // count of 5.
                lostMessages.set(bufferSize);
                publisher.serviceInternalView.getApiMetricsCollector().increaseMetric(Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, bufferSize);
                if (logger.isWarnEnabled()) {
                    logger.warn(publisher.instanceName + " not gracefully terminated before all buffered messages were processed.");
                }
            }
        } catch (PubSubPlusClientException.RequestInterruptedException e) {
            //should be almost impossible scenario
            if (logger.isWarnEnabled()) {
                logger.warn("Non-graceful termination of " + publisher.instanceName + " was interrupted");
            }
        }
        //the message dispatcher needs to be shutdown
        if (!publisher.publisherBotExecutorService.isShutdown()) {
            // Same dispatcher shutdown as the other post tasks; without it the daemon thread would
            // keep looping on the buffer.
            publisher.publisherBotExecutorService.shutdownNow();
        }
    };

    void terminateNow() throws PubSubPlusClientException.IncompleteMessageDeliveryException, PubSubPlusClientException, IllegalStateException {
        // Filled by postTerminateNowTask through the three-argument onTerminate, which passes it
        // through as the task's second argument.
        AtomicInteger lostMessages = new AtomicInteger(0);
        try {
            logger.debug(this.instanceName + " is being non gracefully terminated");
            this.onTerminate(null, postTerminateNowTask, lostMessages);
            logger.debug(this.instanceName + " is terminated");
        } finally {
            // Read in finally, after onTerminate's own finally has run the post task, so the
            // lost-message exception is raised whether or not the earlier steps completed
            // normally.
            int lostMessageCount = lostMessages.get();
            if (lostMessageCount > 0) {
                throw new PubSubPlusClientException.IncompleteMessageDeliveryException(String.format("Delivery of %d messages could not be completed due to non graceful termination", lostMessageCount), lostMessageCount);
            }
        }
    }

    @Override
    public boolean isRunning() {
        // True only in state 1. A graceful termination in progress has already moved to state 2,
        // so it reports false.
        return STATE_STARTED == stateHolder.get();
    }

    @Override
    public boolean isTerminated() {
        return STATE_TERMINATED == stateHolder.get();
    }

    @Override
    public boolean isTerminating() {
        // Reflects only the graceful flag; immediate or forced terminations never report
        // terminating.
        return gracefulShutdownInProgress;
    }

    @Override
    public void setTerminationNotificationListener(LifecycleControl.TerminationNotificationListener listener) {
        this.terminationNotificationDispatcher.setTerminationNotificationListener(listener);
    }

    /**
     * The method's type parameter is named DirectMessagePublisher and shadows the interface, so
     * the casts of this to it below are unchecked.
     */
    @Override
    public <DirectMessagePublisher> CompletableFuture<DirectMessagePublisher> startAsync() throws PubSubPlusClientException {
        //fail fast if publisher was already terminated
        if (!serviceInternalView.isConnected()) {
            // Checked before the state, so a disconnected service produces this error even for a
            // publisher that is already terminated.
            throw new IllegalStateException("Publisher can't be started before it is connected to a messaging service");
        }
        int state = stateHolder.get();
        // A terminated publisher is rejected by throwing here. The same check inside the loop
        // covers a termination that happens after this read, and reports it as a failed future
        // instead.
        if (state == STATE_TERMINATED) {
            throw new IllegalStateException("Message publisher is already terminated");
        }
        // Repeats until the outcome is settled. The thread that wins the 0 to 1 compareAndSet
        // performs the start, a loser that then reads 1 gets a completed future, and a loser that
        // reads 2 loops once and returns a failed future.
        do {
            ExtendedCompletableFuture<DirectMessagePublisher> onStart = new ExtendedCompletableFuture<>();
            boolean terminated = STATE_TERMINATED == stateHolder.get();
            if (terminated) {
                return ExtendedCompletableFuture.failedFuture(new IllegalStateException("Publisher is already terminated"));
            }

            //we initiate start only if publisher has not yet being started
            boolean starting = stateHolder.compareAndSet(STATE_NOT_STARTED, STATE_STARTED);
            if (starting) {
                if (logger.isDebugEnabled()) {
                    logger.debug(instanceName + " is being started");
                }

                try {
                    this.onStart();
                    onStart.complete((DirectMessagePublisher) this);
                    if (logger.isDebugEnabled()) {
                        logger.debug(instanceName + " is started");
                    }
                } catch (Exception e) {
                    logger.error(instanceName + " failed to start and is terminating", e);
                    // Any start failure, such as producer creation or executor rejection,
                    // terminates the publisher silently. The caller gets a generic
                    // IllegalStateException, and the original cause is only logged.
                    this.onTerminate(null, postTerminationClearBufferSilentTask);
                    onStart.completeExceptionally(new IllegalStateException("Publisher is already closed due to internal error"));
                }
                // Returns the future wrapped with a cancellation callback; the callback forces
                // state 2 and runs the same silent cleanup as a failed start.
                return ExtendedCompletableFuture.onCancellation(onStart, (service, throwable) -> {
                    stateHolder.set(STATE_TERMINATED); //stop the publisher start thread, don't wait for termination
                    this.onTerminate(null, postTerminationClearBufferSilentTask);
                    if (logger.isDebugEnabled()) {
                        logger.debug(instanceName + " async start was canceled");
                    }
                });
            } else {
                boolean started = STATE_STARTED == stateHolder.get();
                if (started) {
                    // Another thread performed the start, so this caller gets a fresh future that
                    // is already completed with this publisher.
                    onStart.complete((DirectMessagePublisher) this);
                    return onStart;
                } else { //potential state 2 coordinator: TERMINATED state (terminate happened in meantime)
                    // The CAS failed and the state is not started, so it can only be terminated;
                    // the next pass returns the failed future.
                    continue;
                }
            }
        } while (true);
    }

    @Override
    public <DirectMessagePublisher> void startAsync(CompletionListener<DirectMessagePublisher> startListener) throws PubSubPlusClientException, IllegalStateException {
        // A null listener is rejected before startAsync runs, so nothing is started in that case;
        // exceptions thrown by startAsync itself reach the caller directly.
        Validation.nullIllegal(startListener, "Start listener can't be null");
        CompletableFuture<DirectMessagePublisher> onceConnected = startAsync();
        // Runs when the start future completes. Exceptions thrown by the listener are printed and
        // logged and never reach the caller.
        onceConnected.whenComplete((publisher, throwable) -> {
            try {
                startListener.onCompletion(publisher, throwable == null ? null : throwable.getCause());
            } catch (Exception e) {
                e.printStackTrace();
                if (logger.isErrorEnabled()) {
                    logger.error(instanceName + " failed to start", e);
                }
            }
        });
    }

    @Override
    public void setPublishFailureListener(PublishFailureListener listener) {
        // The listener field is volatile and is read again when each queued notification runs, so
        // a change also affects notifications already scheduled.
        this.errorNotificationDispatcher.setPublishFailureListener(listener);
    }

    /**
     * Despite its name, it runs the whole termination on the calling thread and blocks up to
     * gracePeriod milliseconds while the buffer drains; the returned future is already complete.
     */
    @Override
    public CompletableFuture<Void> terminateAsync(long gracePeriod) throws PubSubPlusClientException, IllegalStateException {
        Validation.smallerThanNumbersIllegal(1L, gracePeriod, "Grace period < 1");

        ExtendedCompletableFuture<Void> term = new ExtendedCompletableFuture<>();

        // first change publisher state to TERMINATED so that the consumer could not accept more messages
        Task<DirectMessagePublisherImpl> preTerminationTask = (publisher) -> {
            publisher.stateHolder.set(STATE_TERMINATED);
            publisher.gracefulShutdownInProgress = true;
        };

        AtomicInteger lostMessages = new AtomicInteger(0);
        Task<DirectMessagePublisherImpl> postTerminationTask = (publisher) -> {
            try {
                // Waits up to gracePeriod milliseconds for the dispatcher to empty the buffer. For
                // example, with gracePeriod 2000 and 4 messages still queued when it expires,
                // lostMessages becomes 4.
                boolean publisherBufferEmpty = publisher.buffer.awaitEmpty(gracePeriod, TimeUnit.MILLISECONDS);
                // Clearing the flag after the wait lets the dispatcher loop end, because isRunning
                // is already false.
                publisher.gracefulShutdownInProgress = false;
                if (!publisherBufferEmpty) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(publisher.instanceName + " gracefully terminated before all buffered messages were processed, not sufficient grace period of " + gracePeriod);
                    }
                    // The size is read before the buffer is closed below; afterwards the remaining
                    // messages are no longer counted.
                    lostMessages.set(publisher.buffer.size());
                    onGracefulTerminateEmptyRemainingBuffer(publisher.buffer);
                } else {
                    // An empty buffer is still closed through the same overridable method, so
                    // subclasses see every graceful close.
                    onGracefulTerminateEmptyRemainingBuffer(publisher.buffer);
                }
            } catch (PubSubPlusClientException.RequestInterruptedException e) {
                // An interrupted wait is only logged; lostMessages stays 0, so the returned future
                // completes normally.
                if (logger.isWarnEnabled()) {
                    logger.warn("Graceful termination of " + publisher.instanceName + " was interrupted");
                }
            }

            //when publisher is terminated gracefully, the message dispatcher needs to be shutdown
            if (!publisherBotExecutorService.isShutdown()) {
                // The dispatcher is stopped only after the grace wait, so it can keep sending
                // during that period.
                publisherBotExecutorService.shutdownNow();
            }
        };

        if (logger.isDebugEnabled()) {
            logger.debug(this.instanceName + " is being terminated");
        }
        // Both tasks run synchronously inside this call, the post task in onTerminate's finally
        // block.
        this.onTerminate(preTerminationTask, postTerminationTask);

        // Read after onTerminate returns, so the post task has already filled it.
        int lostMessageCount = lostMessages.get();
        if (lostMessageCount > 0) {
            // The discard metric is raised here for graceful termination, while the immediate and
            // silent paths raise it inside their post tasks.
            serviceInternalView.getApiMetricsCollector().increaseMetric(Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, lostMessageCount);
            // For the example of 4 messages, the future fails with a delivery exception that
            // carries the count 4.
            term.completeExceptionally(new PubSubPlusClientException.IncompleteMessageDeliveryException(String.format("Delivery of %d messages could not be completed due to expiration of a grace period", lostMessageCount), lostMessageCount));
        } else {
            term.complete(null);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(this.instanceName + " is terminated");
        }
        return term;
    }

    @Override
    public void terminateAsync(CompletionListener<Void> terminationListener, long gracePeriod) throws PubSubPlusClientException, IllegalStateException {
        // The listener is checked first; terminateAsync then runs synchronously, so the listener
        // is normally called before this method returns.
        Validation.nullIllegal(terminationListener, "Termination listener can't be null");
        CompletableFuture<Void> onceDisconnected = terminateAsync(gracePeriod);
        onceDisconnected.whenComplete((nothing, throwable) -> {
            try {
                // Termination has no result value, so the listener always gets null as the first
                // argument.
                terminationListener.onCompletion(null, throwable == null ? null : throwable.getCause());
            } catch (Exception e) {
                // Listener exceptions are logged as warnings and never propagate.
                logger.warn(instanceName + "  encountered problem during termination.", e);
            }
        });
    }

    @Override
    public boolean isReady() {
        // Ready only when started, the buffer has room and no graceful drain is running;
        // congestion changes are reported separately through the readiness listener.
        if (this.isRunning() && (this.buffer.remainingCapacity() > 0) && !this.gracefulShutdownInProgress)
            return true;
        return false;
    }

    @Override
    public void setPublisherReadinessListener(PublisherHealthCheck.PublisherReadinessListener listener) {
        // Delegates to the congestion dispatcher, which onTerminate closes.
        this.bufferCongestionNotificationDispatcher.setPublisherReadinessListener(listener);
    }

    @Override
    public void notifyWhenReady() {
        // Delegates to the congestion dispatcher, which decides when the readiness listener is
        // called.
        this.bufferCongestionNotificationDispatcher.notifyWhenReady();
    }

    @Override
    public void publish(byte[] message, Topic destination) throws PubSubPlusClientException {
        // The state is checked before the arguments, so publishing a null message on a stopped
        // publisher reports the state error.
        this.validatePublisher();
        Validation.nullIllegal(message, "Message can't be null");
        Validation.nullIllegal(destination, "Message destination can't be null");

        // Built with the builder configured in the constructor; passing null properties keeps the
        // built message unchanged.
        OutboundMessage outboundMessage = messageBuilder.build(message);
        publishInternalMessage(outboundMessage, destination, null);
    }

    @Override
    public void publish(String message, Topic destination) throws PubSubPlusClientException {
        this.validatePublisher();
        Validation.nullIllegal(message, "Message can't be null");
        Validation.nullIllegal(destination, "Message destination can't be null");
        // Same path as the byte overload, with the message built from text.
        OutboundMessage outboundMessage = messageBuilder.build(message);
        publishInternalMessage(outboundMessage, destination, null);
    }

    @Override
    public void publish(OutboundMessage message, Topic destination) throws PubSubPlusClientException {
        // Passes null additional properties, so the caller's message instance is buffered
        // unchanged.
        this.publish(message, destination, null);
    }

    @Override
    public void publish(OutboundMessage message, Topic destination, Properties additionalMessageProperties) throws PubSubPlusClientException, IllegalStateException, IllegalArgumentException, PubSubPlusClientException.PublisherOverflowException {
        this.validatePublisher();
        Validation.nullIllegal(message, "Message can't be null");
        Validation.nullIllegal(destination, "Message destination can't be null");
        // Application-supplied messages take the external path, unlike built messages, which take
        // the internal path.
        publishExternalMessage(message, destination, additionalMessageProperties);
    }

    @Internal
    void publishExternalMessage(OutboundMessage message, Topic destination, Properties additionalMessageProperties) {
        // With non-null, non-empty properties, the message buffered is what deepCopy returns for
        // the message and properties; otherwise the caller's instance itself is buffered.
        OutboundMessage outboundMessage = (additionalMessageProperties != null && !additionalMessageProperties.isEmpty()) ?
                OutboundMessageBuilder.deepCopy(message, additionalMessageProperties) :
                message;
        // Only the insertion happens on the caller's thread; the dispatcher thread performs the
        // send later.
        buffer.insert(PublisherBuffers.Publishable.of(outboundMessage, destination));
    }

    @Internal
    void publishInternalMessage(OutboundMessage message, Topic destination, Properties additionalMessageProperties) {
        // Same selection as the external path, but non-empty properties go through
        // injectExtendedMessageProperties; the calls in this class always pass null.
        final OutboundMessage outboundMessage = (additionalMessageProperties == null || additionalMessageProperties.isEmpty()) ?
                message :
                OutboundMessageBuilder.OutboundMessageBuilderImpl.injectExtendedMessageProperties(message, additionalMessageProperties);
        buffer.insert(PublisherBuffers.Publishable.of(outboundMessage, destination));
    }

    void validatePublisher() {
        // Terminating or terminated is checked first, so during a graceful drain callers see "was
        // terminated". Only state 0 reaches "not started".
        if (this.isTerminating() || this.isTerminated()) {
            throw new IllegalStateException("Message publisher was terminated");
        } else if (!this.isRunning()) {
            throw new IllegalStateException("Message publisher not started");
        }
    }

    OutboundMessageBuilder configureMessageBuilder(OutboundMessageBuilder messageBuilder) {
        // Only the internal builder implementation has the direct-publisher switch; for other
        // types the call is skipped.
        if (messageBuilder instanceof OutboundMessageBuilder.OutboundMessageBuilderImpl) {
            OutboundMessageBuilder.OutboundMessageBuilderImpl mBuilder = (OutboundMessageBuilder.OutboundMessageBuilderImpl) messageBuilder;
            mBuilder.forDirectMessagePublisher();
        }
        return messageBuilder;
    }

    void onStart() throws PubSubPlusClientException {

        //Register for events to receive connectivity failure as None of the typical JCSMP errors are throw
        //when consumer or producer are added to already down connection
        this.serviceInternalView.getClientSession().addServiceInterruptionListener(this.serviceInterruptionListener);
        this.serviceInternalView.getClientSession().addClientSessionStateListener(this.closedSessionListener);
        // If creation throws, the listeners stay registered and the exception reaches startAsync,
        // which calls onTerminate and thereby removes them.
        this.producer = createMessageProducer(publishEventHandler);

        try {
            //submit a consumer-producer consumer task to continuously deliver messages from a buffer
            this.publisherBotExecutorService.submit(() -> {
                        XMLMessageProducer localProducer = this.producer;  //local copy of the volatile producer reference
                        // Because of short-circuit evaluation, the flag is copied into this
                        // variable only after isRunning turns false; while the publisher is
                        // started it stays false.
                        boolean inGracefulShutdown = false;
                        // Keeps looping while the publisher is started, or while a graceful drain
                        // runs after termination, and only as long as the buffer is open.
                        while ((isRunning() || (inGracefulShutdown = this.gracefulShutdownInProgress)) && !buffer.isClosed()) {
                            if (localProducer == null) { //publisher creation has failed. There is no hope to recover --> close the publisher
                                // With no producer, nothing can be sent, so the publisher
                                // terminates silently; the next loop check then sees a closed
                                // buffer.
                                this.onTerminate(null, this.postTerminationClearBufferSilentTask);
                                if (logger.isErrorEnabled()) {
                                    logger.error(instanceName + " could not create an internal service to publish messages to a broker.");
                                }
                                break;
                            } else { //publisher is alive and ready to serve
                                if (localProducer.isClosed()) {
                                    // During a graceful drain, a closed producer ends the loop at
                                    // once; the grace wait then expires and the messages left are
                                    // counted as lost.
                                    if (inGracefulShutdown) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(500); //JCSMP is in a reconnection state and sent message is likely to be rejected
                                    } catch (InterruptedException ex) {
                                        //non graceful termination was requested, finish the message consumption task so that unprocessed messages can be returned to a customer
                                        if (buffer.isClosed() || isTerminated()) {
                                            return null;
                                        }
                                    }
                                    // Retries after 500 milliseconds, each time reading the
                                    // producer field again before checking whether it is closed.
                                    localProducer = this.producer; //refresh optimization producer reference and attempt republish
                                    continue;
                                }
                            }

                            // Catches an interrupt from shutdownNow that arrives outside the
                            // sleep, so the dispatcher stops before taking another message.
                            if (Thread.currentThread().isInterrupted()) {
                                return null;
                            }
                            //Invariant: publisher is in valid state (STATE_STARTED and buffer is open)
                            //publisher bot non-optimized variant: validatePublisher()
                            PublisherBuffers.Publishable<Topic> nextMessageTask = this.buffer.consume();
                            // A null from consume is handled in the else branch below, which
                            // decides whether to stop or poll again.
                            if (nextMessageTask != null) {
                                try {
                                    if (!localProducer.isClosed()) {
                                        OutboundMessage message = nextMessageTask.getMessage();
                                        // The message is converted to a JCSMP byte message and
                                        // sent to the buffered destination on the dispatcher
                                        // thread.
                                        localProducer.send(OutboundMessageBuilder.OutboundMessageBuilderImpl.OutboundMessageImpl.toByteMessage(message), nextMessageTask.getDestination());
                                        // The completion hook runs right after send returns and
                                        // only when the message carries a non-null tracing
                                        // context.
                                        Object context = ((MessageTracingSupport) message).getContext();
                                        if (context != null) {
                                            publishCompleteHook(context);
                                        }
                                    } else {
                                        //race was lost, use monitoring to reflect the reality anyway
                                        serviceInternalView.getClientSession().getSessionStats().incStat(StatType.MESSAGES_DISCARDED_INTERNAL);
                                        // The producer closed between taking the message and
                                        // sending it. The message is counted as an internal
                                        // discard and passed to the failure hook, but the failure
                                        // listener is not notified in this branch.
                                        Object context = ((MessageTracingSupport) nextMessageTask.getMessage()).getContext();
                                        if (context != null) {
                                            publishFailureHook(context, "Producer is closed");
                                        }
                                        // During a graceful drain, the loop stops instead of
                                        // waiting for the producer.
                                        if (this.gracefulShutdownInProgress) {
                                            break;
                                        }
                                        localProducer = this.producer; //update local ref to see what the producer is going to do
                                    }
                                } catch (Exception e) {
                                    // Any send failure is counted and passed to the failure hook
                                    // before the decision whether to stop.
                                    serviceInternalView.getClientSession().getSessionStats().incStat(StatType.MESSAGES_DISCARDED_INTERNAL);
                                    Object context = ((MessageTracingSupport) nextMessageTask.getMessage()).getContext();
                                    if (context != null) {
                                        publishFailureHook(context, e.getMessage());
                                    }
                                    if (e instanceof ClosedFacilityException) { //client-producer race was lost
                                        // A closed producer during a graceful drain stops the loop
                                        // before logging or notifying; outside a drain it falls
                                        // through to the listener notification.
                                        if (this.gracefulShutdownInProgress) break;
                                    } else if (e instanceof InterruptedException || e instanceof JCSMPInterruptedException) {
                                        // An interrupt stops the loop only once the buffer is
                                        // closed or the publisher is terminated; otherwise the
                                        // failure is reported and draining continues.
                                        if (this.buffer.isClosed() || this.isTerminated()) {
                                            break;
                                        }
                                    }
                                    if (logger.isErrorEnabled()) {
                                        logger.error(instanceName + " could not publish message to a broker. Message:" + nextMessageTask.getMessage() + ", destination: " + nextMessageTask.getDestination(), e);
                                    }
                                    localProducer = this.producer;
                                    //even if this is an unexpected error type, we notify the client. Can be filtered out based on type.
                                    errorNotificationDispatcher.onException(nextMessageTask, e);
                                }
                            } else {
                                // No message was available. The loop stops only after termination
                                // or buffer closure; otherwise it polls again.
                                if (this.buffer.isClosed() || this.isTerminated()) {
                                    break;
                                } else {
                                    continue;
                                }
                            }
                        }
                        return null;
                    }
            );
        } catch (RejectedExecutionException e) {
            // A rejected submit leaves no dispatcher, so the publisher is torn down before the
            // exception reaches startAsync.
            this.onTerminate(null, this.postTerminationClearBufferSilentTask);
            if (logger.isErrorEnabled()) {
                logger.error(instanceName + " could not create an internal service to publish messages to a broker.", e);
            }
            throw new PubSubPlusClientException("Internal service to publish messages to a broker could not be created due to rejection by internal executor service", e);
        }
    }

    /**
     * Has no guard against repeated calls, so each call repeats every step. The finally block
     * makes sure the termination dispatcher closes, the post task runs and the error executor
     * shuts down even if an earlier step throws.
     */
    void onTerminate(Task<DirectMessagePublisherImpl> preTerminationTask, Task<DirectMessagePublisherImpl> postTerminationTask) {
        try {
            if (preTerminationTask != null) {
                // The pre task runs before listeners are removed, so the graceful path sets its
                // flag while the dispatcher is still running.
                preTerminationTask.run(this);
            }
            this.stateHolder.set(STATE_TERMINATED);
            this.serviceInternalView.getClientSession().removeServiceInterruptionListener(this.serviceInterruptionListener);
            this.serviceInternalView.getClientSession().removeClientSessionStateListener(this.closedSessionListener);
            // Detaches the congestion monitor before closing its dispatcher, so the buffer reports
            // nothing to a closed dispatcher.
            this.buffer.setBufferCongestionMonitor(null, -1);
            bufferCongestionNotificationDispatcher.close();
            if (logger.isDebugEnabled()) {
                logger.debug(this.instanceName + " publisher is shutdown");
            }
        } finally {
            // The termination dispatcher is closed before the post task, so listeners that notify
            // must do so before calling onTerminate, as both session listeners do.
            this.terminationNotificationDispatcher.close();
            if (postTerminationTask != null) {
                postTerminationTask.run(this);
            }
            // Notifications already scheduled still run; later ones run on the reporting thread.
            this.errorNotificationDispatcher.failureNotificationExecutorService.shutdown();
        }
    }

    <C> void onTerminate(Task<DirectMessagePublisherImpl> preTerminationTask, BiTask<DirectMessagePublisherImpl, C> postTerminationTask, C c) {
        // Same sequence as the two-argument form, except that the post task also receives c;
        // terminateNow passes its lost-message counter this way.
        try {
            if (preTerminationTask != null) {
                preTerminationTask.run(this);
            }
            this.stateHolder.set(STATE_TERMINATED);
            this.serviceInternalView.getClientSession().removeServiceInterruptionListener(this.serviceInterruptionListener);
            this.serviceInternalView.getClientSession().removeClientSessionStateListener(this.closedSessionListener);
            this.buffer.setBufferCongestionMonitor(null, -1);
            bufferCongestionNotificationDispatcher.close();
            if (logger.isDebugEnabled()) {
                logger.debug(this.instanceName + " publisher is shutdown");
            }
        } finally {
            this.terminationNotificationDispatcher.close();
            if (postTerminationTask != null) {
                postTerminationTask.run(this, c);
            }
            // Notifications already scheduled still run; later ones run on the reporting thread.
            this.errorNotificationDispatcher.failureNotificationExecutorService.shutdown();
        }
    }

    XMLMessageProducer createMessageProducer(JCSMPStreamingPublishEventHandler eventHandler) throws PubSubPlusClientException {
        try {
            // Any exception from the session, including runtime ones, is wrapped in
            // PubSubPlusClientException, which onStart lets propagate to startAsync.
            return this.serviceInternalView.getClientSession().getDirectMessageProducer(eventHandler);
        } catch (Exception e) {
            throw new PubSubPlusClientException("Failed to create message publisher", e);
        }
    }

    private void invokePublishFailureHookForDiscardedMessage(PublisherBuffers.Publishable<Topic> publishable) {
        // Passed to buffer.close as the discard callback. Messages without a tracing context are
        // skipped silently.
        Object context = ((MessageTracingSupport) publishable.getMessage()).getContext();
        if (context != null) {
            publishFailureHook(context, "Publisher terminated before message could be sent");
        }
    }

    /**
     * Adjusts behaviour of remaining buffer at graceful publisher close. By default it discards remaining messages in buffer.
     */
    void onGracefulTerminateEmptyRemainingBuffer(PublisherBuffers.PublisherBuffer<Topic> buffer) {
        // Called after the grace wait in terminateAsync whether or not the buffer emptied;
        // subclasses can override it to handle leftover messages differently.
        buffer.close(this::invokePublishFailureHookForDiscardedMessage);
    }

    @Internal
    @ProviderType
    private class DirectPublisherInfoImpl implements ManageablePublisher.DirectPublisherInfo {

        @Override
        public String getInstanceName() {
            return instanceName;
        }

        @Override
        public long getId() {
            return id;
        }
    }

    @Internal
    @ProviderType
    private class PublishFailureNotificationDispatcher {
        /**
         * Its thread is named after the instance; onTerminate shuts this executor down, and
         * submissions after that are rejected.
         */
        private final ExecutorService failureNotificationExecutorService = Executors.newSingleThreadExecutor(new ThreadFactories.NamedDaemonThreadFactory(instanceName + "-error-dispatcher"));
        /**
         * Volatile because the application sets it on one thread while the dispatcher and error
         * threads read it.
         */
        private volatile DirectMessagePublisher.PublishFailureListener publishFailureListener;

        void onException(PublisherBuffers.Publishable<Topic> publishable, Exception e) {
            // A null exception or publishable is ignored. Without a listener, the event is dropped
            // here and never queued.
            if (e != null && publishable != null) {
                DirectMessagePublisher.PublishFailureListener l = publishFailureListener;
                if (l == null) {
                    return;
                }
                ScheduledFailureNotification notification = new ScheduledFailureNotification(publishable, e, Instant.now().toEpochMilli());
                try {
                    // Queued in order on the single error thread, separate from the dispatcher.
                    failureNotificationExecutorService.submit(notification);
                } catch (RejectedExecutionException ex) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(instanceName + " could not schedule publisher failure notification, processing notification on a dispatcher thread");
                    }
                    try {
                        // After shutdown the notification runs on the calling thread; listener
                        // exceptions are only debug-logged so they cannot stop that thread.
                        notification.call();
                    } catch (Exception exc) {
                        logger.debug("Exception by customer callback during publish error notification processing", exc);
                    }
                }
            }
        }

        void onException(Exception e) {
            // Stamps the event with the current wall-clock time in epoch milliseconds.
            this.onException(e, Instant.now().toEpochMilli());
        }

        void onException(Exception e, long timeStamp) {
            // Used by the JCSMP error callback with its own timestamp; the event has no message or
            // destination.
            if (e == null) return;
            DirectMessagePublisher.PublishFailureListener l = publishFailureListener;
            if (l == null) {
                return;
            }
            ScheduledFailureNotification notification = new ScheduledFailureNotification(e, timeStamp);
            try {
                failureNotificationExecutorService.submit(notification);
            } catch (RejectedExecutionException ex) {
                logger.warn(instanceName + " could not schedule publisher failure notification, processing notification on a dispatcher thread");
                try {
                    notification.call();
                } catch (Exception exc) {
                    logger.debug("Exception by customer callback during publish error notification processing", exc);
                }
            }
        }

        void setPublishFailureListener(DirectMessagePublisher.PublishFailureListener publishFailureListener) {
            this.publishFailureListener = publishFailureListener;
        }

        @Internal
        @ProviderType
        class ScheduledFailureNotification implements Callable<Void> {

            final Exception e;
            final long timeStamp;
            final PublisherBuffers.Publishable<Topic> publishable;

            ScheduledFailureNotification(PublisherBuffers.Publishable<Topic> publishable, Exception e, long timeStamp) {
                this.e = e;
                this.timeStamp = timeStamp;
                this.publishable = publishable;
            }

            ScheduledFailureNotification(Exception e, long timeStamp) {
                this.e = e;
                this.timeStamp = timeStamp;
                // Uses the empty publishable so the event's message and destination come from
                // Publishable.none().
                this.publishable = PublisherBuffers.Publishable.none();
            }

            @Override
            public Void call() throws Exception {
                // Read again at run time, so a listener cleared after queuing makes the queued
                // notification a no-op.
                DirectMessagePublisher.PublishFailureListener l = publishFailureListener;
                if (l == null) {
                    return null;
                }
                // The exception is mapped so the listener always receives a
                // PubSubPlusClientException.
                l.onFailedPublish(new DirectMessagePublisher.FailedPublishEvent(publishable.getMessage(), publishable.getDestination(), mapException(e), timeStamp));
                return null;
            }

            PubSubPlusClientException mapException(Exception e) {
                // A PubSubPlusClientException is passed through unchanged; any other exception
                // becomes its cause.
                if (e instanceof PubSubPlusClientException) {
                    return (PubSubPlusClientException) e;
                }
                return new PubSubPlusClientException(e);
            }
        }
    }
}
