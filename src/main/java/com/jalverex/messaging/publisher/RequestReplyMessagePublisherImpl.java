/*
 * Implements a request-reply publisher that sends each request through a JCSMP Requestor. The
 * reply, timeout or failure either goes to a caller-supplied ReplyMessageHandler or is returned to
 * a thread blocked in publishAwaitResponse. One AtomicInteger state moves from not started to
 * started to terminated. Starting registers session listeners and creates the producer and
 * requestor, and every publish path checks the state before handing a message to the requestor. An
 * OutStandingRequestTracker counts requests in flight: publishing increments it, reply callbacks
 * or the blocking call's finally decrement it, and graceful termination waits on it up to the
 * grace period. Publish failures reach handlers through a single-thread dispatcher that
 * termination closes.
 */
package com.jalverex.messaging.publisher;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.receiver.InboundMessage;
import com.jalverex.messaging.receiver.MessageReceiver;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.trace.propagation.MessageTracingSupport;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.ManageablePublisher;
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
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ClosedFacilityException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPInterruptedException;
import com.solacesystems.jcsmp.JCSMPRequestTimeoutException;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;
import com.solacesystems.jcsmp.RequestReplyListener;
import com.solacesystems.jcsmp.Requestor;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.io.Serializable;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

@Internal
@ProviderType
public class RequestReplyMessagePublisherImpl implements RequestReplyMessagePublisher {
    private static final Log logger = LogFactory.getLog(RequestReplyMessagePublisherImpl.class);

    /**
     * Shared by all instances, so each publisher gets a distinct, increasing id starting at 1,
     * used in instanceName and publisherInfo.
     */
    private static final AtomicLong instanceIdGenerator = new AtomicLong(0);

    /**
     * Lifecycle values held in stateHolder. Their numeric order matters because the session
     * listeners use getAndSet(...) < STATE_TERMINATED to act only on the first move into the
     * terminated state.
     */
    static final int STATE_NOT_STARTED = 0;
    static final int STATE_STARTED = 1;
    static final int STATE_TERMINATED = 2;

    private final long id;
    private final String instanceName;
    private final ManageablePublisher.PublisherInfo publisherInfo;
    /**
     * Only ever moves to STATE_TERMINATED, apart from the single NOT_STARTED to STARTED
     * compare-and-set in startAsync.
     */
    final AtomicInteger stateHolder = new AtomicInteger(STATE_NOT_STARTED);
    /**
     * Set only by the graceful terminateAsync path and cleared when its wait ends. While true,
     * isReady reports false, validatePublisher rejects publishes and the tracker wakes the waiter
     * on every decrement.
     */
    private volatile boolean gracefulShutdownInProgress = false;

    private final TypedProperties publisherConfiguration;
    private final MessagingServiceInternalView serviceInternalView;
    private final MessageCorrelationKeyProvider messageKeyProvider;
    /**
     * Assigned in onStart; volatile so threads that publish see the instances assigned during
     * start.
     */
    private volatile XMLMessageProducer sessionDefaultProducer;
    private volatile Requestor requestor;
    /**
     * Not volatile; written by setPublisherReadinessListener and read by notifyWhenReady.
     */
    private PublisherHealthCheck.PublisherReadinessListener publisherReadinessListener;
    private final TerminationNotificationDispatcher terminationNotificationDispatcher;
    private final MessagingService.ServiceInterruptionListener serviceInterruptionListener;
    private final ClientSession.ClientSessionStateListener closedSessionListener;
    private final JCSMPStreamingPublishCorrelatingEventHandler publishEventHandler;
    private final PublishFailureNotificationDispatcher errorNotificationDispatcher;
    /**
     * Post-task for non-graceful shutdowns (service interruption, session closure, failed or
     * cancelled start), which count and discard the requests still in flight.
     */
    private final Task<RequestReplyMessagePublisherImpl> postTerminationClearOutstandingRequestsSilentTask;
    private final OutStandingRequestTracker outstandingRequestsTracker;

    /**
     * Builds every listener and task up front, so onStart registers and onTerminate removes the
     * exact same instances; no session work happens here.
     */
    public RequestReplyMessagePublisherImpl(final MessagingServiceInternalView serviceInternalView,
                                            final TypedProperties publisherConfiguration) {
        this.id = instanceIdGenerator.incrementAndGet();
        this.instanceName = "RequestReplyMessagePublisher@" + id;
        this.publisherInfo = new RequestReplyPublisherInfoImpl();
        this.serviceInternalView = serviceInternalView;
        this.publisherConfiguration = publisherConfiguration;
        this.messageKeyProvider = new MessageCorrelationKeyProvider();

        this.outstandingRequestsTracker = new OutStandingRequestTracker();
        this.terminationNotificationDispatcher = new TerminationNotificationDispatcher();
        // Adds any requests still outstanding to the discarded-messages metric, then closes the
        // tracker, which zeroes the count and wakes any waiter. For example, 3 unanswered requests
        // add 3 to PUBLISH_MESSAGES_TERMINATION_DISCARDED and log one warning.
        this.postTerminationClearOutstandingRequestsSilentTask = publisher -> {
            int lostMessages = outstandingRequestsTracker.getOutStandingRequests();
            if (lostMessages > 0) {
                serviceInternalView.getApiMetricsCollector().increaseMetric(Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, lostMessages);
                if (logger.isWarnEnabled()) {
                    logger.warn(publisher.instanceName + " non-gracefully terminated before all messages were processed.");
                }
            }
            outstandingRequestsTracker.close();
        };
        // Called by the client session on a service interruption. The getAndSet lets only the
        // first caller that leaves a non-terminated state send the termination event and run
        // cleanup, so a concurrent terminate or closure event does not repeat them.
        this.serviceInterruptionListener = interruptionEvent -> {
            if (logger.isWarnEnabled()) {
                logger.warn("Shutting down publisher due to Service interruption");
            }

            if (stateHolder.getAndSet(STATE_TERMINATED) < STATE_TERMINATED) {
                terminationNotificationDispatcher.onTermination(new TerminationEventImpl(interruptionEvent.getTimestamp(), interruptionEvent.getMessage(), interruptionEvent.getCause()));
                onTerminate(null, postTerminationClearOutstandingRequestsSilentTask);
            }
        };
        // Same guarded shutdown as the interruption listener, triggered when the client session
        // reports it was closed.
        this.closedSessionListener = sessionEvent -> {
            if (logger.isWarnEnabled()) {
                logger.warn("Shutting down publisher due to service closure");
            }

            if (stateHolder.getAndSet(STATE_TERMINATED) < STATE_TERMINATED) {
                terminationNotificationDispatcher.onTermination(new TerminationEventImpl(sessionEvent.getTimestamp(), sessionEvent.getMessage(), sessionEvent.getCause()));
                onTerminate(null, postTerminationClearOutstandingRequestsSilentTask);
            }
        };
        this.errorNotificationDispatcher = new PublishFailureNotificationDispatcher();

        // Event handler used when the session's default direct producer is created. Only
        // correlated errors are acted on, and the acknowledgement callbacks do nothing.
        this.publishEventHandler = new JCSMPStreamingPublishCorrelatingEventHandler() {
            @Override
            public void responseReceivedEx(Object key) {
                //ignore
            }

            @Override
            public void handleErrorEx(Object key, JCSMPException cause, long timestamp) {
                if (logger.isErrorEnabled()) {
                    logger.error(instanceName + " encountered problem during message publishing.", cause);
                }

                // Only a CorrelationContext carries the reply handler and user context needed to
                // route the error back, so errors with any other key are only logged.
                if (key != null && key instanceof CorrelationContext) {
                    CorrelationContext messageContext = (CorrelationContext) key;
                    Object userContext = messageContext.userContext;
                    ReplyMessageHandler replyMessageHandler = messageContext.replyMessageHandler;

                    // Uses the dispatcher overload without a Publishable, so the queued
                    // notification carries Publishable.none().
                    errorNotificationDispatcher.onException(cause, userContext, replyMessageHandler);
                }
            }

            @Override
            public void handleError(String messageId, JCSMPException cause, long timestamp) {
                //ignore
            }

            @Override
            public void responseReceived(String messageId) {
                // ignore
            }

        };
    }

    /**
     * This is a callback method that the implementer can use to hook into the flow of the publisher. This can be
     * overridden when subclassing the {@link RequestReplyMessagePublisherImpl}. It is called after a request
     * message has been handed over to the requestor, if the message carries a tracing context.
     *
     * @param messageContext the tracing context of an outbound message.
     */
    public void requestPublishCompleteHook(Object messageContext) {
    }

    /**
     * This is a callback method that the implementer can use to hook into the flow of the publisher. This can be
     * overridden when subclassing the {@link RequestReplyMessagePublisherImpl}. It is called when a request
     * message could not be handed over to the requestor, if the message carries a tracing context. The given
     * {@code errorMessage} explains the encountered problem.
     *
     * @param messageContext the tracing context of an outbound message.
     * @param errorMessage   the error that was encountered during publishing.
     */
    public void requestPublishFailureHook(Object messageContext, String errorMessage) {
    }

    /**
     * Reads the tracing context from the message. When e is null it calls the success hook,
     * otherwise the failure hook with the exception text. A message without a context triggers
     * neither hook, and the cast requires every message passed here to implement
     * MessageTracingSupport.
     */
    private void invokeRequestPublishHook(final OutboundMessage message, final Exception e) {
        Object messageContext = ((MessageTracingSupport) message).getContext();
        if (messageContext != null) {
            if (e == null) {
                this.requestPublishCompleteHook(messageContext);
            } else {
                this.requestPublishFailureHook(messageContext, e.getMessage());
            }
        }
    }

    @Override
    public void setTerminationNotificationListener(final LifecycleControl.TerminationNotificationListener listener) {
        terminationNotificationDispatcher.setTerminationNotificationListener(listener);
    }

    /**
     * Ready means started and not draining for a graceful termination. Termination sets the
     * terminated state, so a terminated publisher is never ready.
     */
    @Override
    public boolean isReady() {
        if (isRunning() && !gracefulShutdownInProgress) {
            return true;
        }
        return false;
    }

    @Override
    public void setPublisherReadinessListener(final PublisherHealthCheck.PublisherReadinessListener listener) {
        publisherReadinessListener = listener;
    }

    /**
     * Calls the listener synchronously on the calling thread, and only if the publisher is ready
     * at that moment. An exception from the listener is logged and not rethrown.
     */
    @Override
    public void notifyWhenReady() {
        if (publisherReadinessListener == null) {
            logger.warn("Skip notification on a PublisherReadinessListener, listener is not set");
            return;
        }
        try {
            if (isReady()) {
                publisherReadinessListener.ready();
            } else {
                logger.debug("Skip notification on a PublisherReadinessListener, publisher is not ready");
            }
        } catch (Exception e) {
            logger.error("Client code in PublisherReadinessListener:ready() thrown an exception", e);
        }
    }

    @Override
    public boolean isRunning() {
        return STATE_STARTED == stateHolder.get();
    }

    @Override
    public boolean isTerminated() {
        return STATE_TERMINATED == stateHolder.get();
    }

    /**
     * Reports only the graceful drain window; a non-graceful termination never sets this flag.
     */
    @Override
    public boolean isTerminating() {
        return gracefulShutdownInProgress;
    }

    /**
     * Blocking wrapper over startAsync. It waits on the future and rethrows its cause as
     * PubSubPlusClientException or IllegalStateException, wrapping any other cause in
     * PubSubPlusClientException.
     */
    @Override
    public RequestReplyMessagePublisher start() {
        // The fast path avoids building a future when already started. A terminated publisher
        // falls through to startAsync, which throws IllegalStateException on this thread.
        if (STATE_STARTED == stateHolder.get()) {
            return this;
        }

        try {
            this.startAsync().get();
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
            } else if (logger.isErrorEnabled()) {
                logger.error(instanceName + " failed to start");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before translating, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new PubSubPlusClientException.RequestInterruptedException("Publisher start was canceled", e);
        } catch (CancellationException e) {
            throw new PubSubPlusClientException.RequestInterruptedException("Publisher start was canceled", e);
        }

        return this;
    }

    /**
     * A zero grace period takes the immediate path, which reports lost requests by throwing. Any
     * other value goes through terminateAsync, whose validation rejects values below 1 and whose
     * failure cause is unwrapped as in start.
     */
    @Override
    public void terminate(final long gracePeriod) throws PubSubPlusClientException.IncompleteMessageDeliveryException, PubSubPlusClientException, IllegalStateException {
        if (gracePeriod == 0) {
            terminateNow();
            return;
        }
        try {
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
            } else {
                throw new PubSubPlusClientException(e);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PubSubPlusClientException.RequestInterruptedException("Publisher termination was canceled", e);
        }
    }

    /**
     * Checks connection and terminal state eagerly and throws on failure. It then loops until this
     * call wins the NOT_STARTED to STARTED compare-and-set and runs onStart, or finds that another
     * caller already set STARTED. A call that loses the race returns a completed future without
     * running onStart again.
     */
    @Override
    public <RequestReplyMessagePublisher> CompletableFuture<RequestReplyMessagePublisher> startAsync() throws PubSubPlusClientException {
        // A connection is required because onStart works on the service's client session.
        if (!serviceInternalView.isConnected()) {
            throw new IllegalStateException("Publisher can't be started before it is connected to a messaging service");
        }
        int state = stateHolder.get();
        if (state == STATE_TERMINATED) {
            throw new IllegalStateException("Message publisher is already terminated");
        }

        ExtendedCompletableFuture<RequestReplyMessagePublisher> onStart;
        boolean started;
        do {
            onStart = new ExtendedCompletableFuture<>();
            // Read again inside the loop because a concurrent termination may follow the eager
            // check above. Here the failure is returned as a failed future instead of thrown.
            boolean terminated = STATE_TERMINATED == stateHolder.get();
            if (terminated) {
                return ExtendedCompletableFuture.failedFuture(new IllegalStateException("Publisher is already terminated"));
            }

            boolean starting = stateHolder.compareAndSet(STATE_NOT_STARTED, STATE_STARTED);
            if (starting) {
                if (logger.isDebugEnabled()) {
                    logger.debug(instanceName + " is being started");
                }
                try {
                    // The state is already STARTED while this runs. A failure therefore terminates
                    // the publisher and completes the future exceptionally, so the publisher is
                    // not left started without its listeners, producer or requestor.
                    onStart();
                    onStart.complete((RequestReplyMessagePublisher) this);
                    if (logger.isDebugEnabled()) {
                        logger.debug(instanceName + " is started");
                    }
                } catch (Exception e) {
                    logger.error(instanceName + " failed to start and is terminating", e);
                    onTerminate(null, postTerminationClearOutstandingRequestsSilentTask);
                    onStart.completeExceptionally(new IllegalStateException("Publisher is already closed due to internal error"));
                }
                // The returned future is wrapped so that cancelling it marks the publisher
                // terminated and clears outstanding requests.
                return ExtendedCompletableFuture.onCancellation(onStart, (service, throwable) -> {
                    stateHolder.set(STATE_TERMINATED);
                    onTerminate(null, postTerminationClearOutstandingRequestsSilentTask);
                    onTerminate(null, null);
                    if (logger.isDebugEnabled()) {
                        logger.debug(instanceName + " async start was canceled");
                    }
                });
            }
            // The loop exits once some caller has set STARTED. A state that turned TERMINATED
            // meanwhile is caught at the top of the next pass.
            started = STATE_STARTED == stateHolder.get();
        } while (!started);

        // Reached only when another caller already started the publisher; this call completes its
        // own future at once.
        onStart.complete((RequestReplyMessagePublisher) this);
        return onStart;
    }

    /**
     * Adapts the future to a listener, which receives getCause() of the failure passed to
     * whenComplete, or null on success. Exceptions from the listener are logged, and the eager
     * checks in startAsync still throw on the calling thread.
     */
    @Override
    public <RequestReplyMessagePublisher> void startAsync(final CompletionListener<RequestReplyMessagePublisher> startListener) throws PubSubPlusClientException, IllegalStateException {
        Validation.nullIllegal(startListener, "startListener can't be null");
        CompletableFuture<RequestReplyMessagePublisher> onceConnected = startAsync();
        onceConnected.whenComplete((publisher, throwable) -> {
            try {
                startListener.onCompletion(publisher, throwable == null ? null : throwable.getCause());
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error(instanceName + " failed to start", e);
                }
            }
        });
    }

    /**
     * Although this returns a future, all work runs on the calling thread. The pre-task marks the
     * publisher terminated and draining, and onTerminate removes listeners and closes the
     * dispatchers. The post-task then blocks for up to gracePeriod milliseconds for outstanding
     * requests before the future is completed.
     */
    @Override
    public CompletableFuture<Void> terminateAsync(final long gracePeriod) throws PubSubPlusClientException, IllegalStateException {
        // The grace period must be at least 1; terminate routes zero to terminateNow.
        Validation.smallerThanNumbersIllegal(1L, gracePeriod, "Grace period < 1");
        final ExtendedCompletableFuture<Void> term = new ExtendedCompletableFuture<>();
        // Setting STATE_TERMINATED first makes validatePublisher reject new publishes before the
        // wait starts. gracefulShutdownInProgress makes each reply's decrement wake the waiting
        // thread.
        Task<RequestReplyMessagePublisherImpl> preTerminationTask = publisher -> {
            // immediately disable new messages
            publisher.stateHolder.set(STATE_TERMINATED);
            publisher.gracefulShutdownInProgress = true;
        };

        // The post-task fills this holder inside onTerminate on this thread, so it can be read as
        // soon as onTerminate returns.
        AtomicInteger lostMessages = new AtomicInteger(0);
        Task<RequestReplyMessagePublisherImpl> postTerminationTask = publisher -> {
            try {
                publisher.outstandingRequestsTracker.awaitTermination(gracePeriod);

                // Whatever is still counted after the wait is treated as lost. For example, with 5
                // requests in flight and 2 replies within the period, 3 are reported.
                int outstandingRequests = publisher.outstandingRequestsTracker.getOutStandingRequests();

                boolean hasOutstandingRequest = outstandingRequests > 0;
                // Cleared whether or not requests remain, which ends the drain window reported by
                // isTerminating.
                publisher.gracefulShutdownInProgress = false;

                if (hasOutstandingRequest) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(publisher.instanceName + " gracefully terminated before all messages were processed, not sufficient grace period of " + gracePeriod);
                    }
                    lostMessages.set(outstandingRequests);
                }

            } catch (InterruptedException e) {
                // This exception leaves onTerminate from its finally block after the dispatchers
                // are closed, so terminateAsync throws it instead of returning a future.
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Graceful termination of " + publisher.instanceName + " was interrupted", e);
            }
        };

        if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is being terminated");
        }
        onTerminate(preTerminationTask, postTerminationTask);
        // A non-zero count adds to the discarded-messages metric and fails the future with
        // IncompleteMessageDeliveryException carrying the count.
        int lostMessageCount = lostMessages.get();
        if (lostMessageCount > 0) {
            this.serviceInternalView.getApiMetricsCollector().increaseMetric(Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, lostMessageCount);
            term.completeExceptionally(new PubSubPlusClientException.IncompleteMessageDeliveryException(String.format("Delivery of %d messages could not be completed due to expiration of a grace period", lostMessageCount), lostMessageCount));
        } else {
            term.complete(null);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is terminated");
        }
        return term;
    }

    /**
     * Listener variant of terminateAsync; the listener receives null on success or getCause() of
     * the failure. Exceptions it throws are logged as warnings.
     */
    @Override
    public void terminateAsync(final CompletionListener<Void> terminationListener, final long gracePeriod) throws PubSubPlusClientException, IllegalStateException {
        Validation.nullIllegal(terminationListener, "Termination listener can't be null");

        CompletableFuture<Void> onceDisconnected = terminateAsync(gracePeriod);
        onceDisconnected.whenComplete((nothing, throwable) -> {
            try {
                terminationListener.onCompletion(null, throwable == null ? null : throwable.getCause());
            } catch (Exception e) {
                logger.warn(instanceName + "  encountered problem during termination.", e);
            }
        });
    }

    /**
     * Convenience overload that passes no user context.
     */
    @Override
    public void publish(final OutboundMessage requestMessage,
                        final ReplyMessageHandler replyMessageHandler,
                        final Topic requestDestination,
                        final long replyTimeout) {

        publish(requestMessage, replyMessageHandler, null, requestDestination, replyTimeout);
    }

    /**
     * Convenience overload that passes no additional message properties.
     */
    @Override
    public void publish(final OutboundMessage requestMessage,
                        final ReplyMessageHandler replyMessageHandler,
                        final Object userContext,
                        final Topic requestDestination,
                        final long replyTimeout) {

        publish(requestMessage, null,  replyMessageHandler, userContext, requestDestination, replyTimeout);
    }

    /**
     * Validates arguments and publisher state on the caller's thread, so bad input or a publisher
     * that is not running surfaces as an exception here, not through the reply handler.
     */
    @Override
    public void publish(final OutboundMessage requestMessage,
                        final Properties additionalMessageProperties,
                        final ReplyMessageHandler replyMessageHandler,
                        final Object userContext,
                        final Topic requestDestination,
                        final long replyTimeout) {
        Validation.nullIllegal(requestMessage, "requestMessage can't be null");
        Validation.nullIllegal(replyMessageHandler, "replyMessageHandler can't be null");
        Validation.nullIllegal(requestDestination, "requestDestination can't be null");
        // replyTimeout must be at least 1 and is handed unchanged to the requestor.
        Validation.smallerThanNumbersIllegal(1L, replyTimeout, "replyTimeout < 1");

        validatePublisher();
        publishExternalMessage(requestMessage, additionalMessageProperties, replyMessageHandler, userContext, requestDestination, replyTimeout);
    }

    @Override
    public InboundMessage publishAwaitResponse(final OutboundMessage requestMessage,
                                               final Topic requestDestination,
                                               final long replyTimeout)
            throws PubSubPlusClientException.TimeoutException,
            PubSubPlusClientException.MessageRejectedByBrokerException,
            PubSubPlusClientException.PublisherOverflowException,
            PubSubPlusClientException, InterruptedException,
            IllegalArgumentException {
        return publishAwaitResponse(requestMessage, null, requestDestination, replyTimeout);
    }

    /**
     * Blocking request: sends the message, waits up to replyTimeout for one reply and translates
     * JCSMP failures into PubSubPlusClientException subtypes. The request counts as outstanding
     * only while this thread waits, so graceful termination also waits for it.
     */
    @Override
    public InboundMessage publishAwaitResponse(final OutboundMessage requestMessage,
                                               final Properties additionalMessageProperties,
                                               final Topic requestDestination,
                                               final long replyTimeout)
            throws PubSubPlusClientException.TimeoutException,
            PubSubPlusClientException.MessageRejectedByBrokerException,
            PubSubPlusClientException.PublisherOverflowException,
            PubSubPlusClientException, InterruptedException,
            IllegalArgumentException {
        Validation.nullIllegal(requestMessage, "requestMessage can't be null");
        Validation.nullIllegal(requestDestination, "requestDestination can't be null");
        Validation.smallerThanNumbersIllegal(1L, replyTimeout, "replyTimeout < 1");

        // Extra properties force a deep copy so the caller's message is left unchanged; without
        // them the original message is converted directly.
        final OutboundMessage outboundMessage = (additionalMessageProperties == null || additionalMessageProperties.isEmpty()) ?
                requestMessage : OutboundMessageBuilder.deepCopy(requestMessage, additionalMessageProperties);
        final BytesXMLMessage solaceMessage = OutboundMessageBuilder.OutboundMessageBuilderImpl.OutboundMessageImpl.toByteMessage(outboundMessage);

        try {
            // Incremented before validatePublisher, so the decrement in finally always matches an
            // increment, even when validation throws.
            outstandingRequestsTracker.incrementOutstandingRequestCount();
            validatePublisher();
            // Blocks the calling thread until a reply arrives, the timeout expires or the
            // requestor fails.
            BytesXMLMessage response = requestor.request(solaceMessage, replyTimeout, requestDestination);
            return MessageReceiver.InboundMessageImpl.toInboundMessage(response);
        } catch (Exception e) {
            // A closed facility maps to a publisher-down error, while interruption and timeout map
            // to their own subtypes. Anything else, including an IllegalStateException from
            // validatePublisher, is wrapped.
            if (e instanceof ClosedFacilityException) {
                throw new PubSubPlusClientException(instanceName + " publisher is down.", e);
            } else if (e instanceof JCSMPInterruptedException) {
                throw new PubSubPlusClientException.RequestInterruptedException(e.getMessage(), e);
            } else if (e instanceof JCSMPRequestTimeoutException) {
                throw new PubSubPlusClientException.TimeoutException(e.getMessage());
            } else {
                throw new PubSubPlusClientException(e);
            }
        } finally {
            outstandingRequestsTracker.decrementOutstandingRequestCount();
        }
    }

    @Override
    public ManageablePublisher.PublisherInfo publisherInfo() {
        return publisherInfo;
    }

    /**
     * Asynchronous request path. It builds a CorrelationContext with a fresh key, attaches it to
     * the message and registers a RequestReplyListenerImpl, which reports the reply, timeout or
     * error to the handler and decrements the outstanding count. It returns as soon as the
     * requestor accepts the request.
     */
    @Internal
    void publishExternalMessage(final OutboundMessage requestMessage,
                                final Properties additionalMessageProperties,
                                final ReplyMessageHandler replyMessageHandler,
                                final Object userContextObject,
                                final Topic requestDestination,
                                final long replyTimeout) {

        final OutboundMessage outboundMessage = (additionalMessageProperties == null || additionalMessageProperties.isEmpty()) ?
                requestMessage : OutboundMessageBuilder.deepCopy(requestMessage, additionalMessageProperties);

        // The same context is passed to the requestor as the correlation object, so callbacks can
        // recover the user context and handler from it.
        CorrelationContext messageContext = new CorrelationContext(messageKeyProvider.nextLongKey(),
                userContextObject, outboundMessage, replyMessageHandler);

        OutboundMessageBuilder.OutboundMessageBuilderImpl.injectCorrelationKey(outboundMessage, messageContext);

        final BytesXMLMessage solaceMessage = OutboundMessageBuilder.OutboundMessageBuilderImpl.OutboundMessageImpl.toByteMessage(outboundMessage);

        try {
            // Counted before validation. Each failure branch below undoes the increment, because
            // no listener callback follows a request that was not accepted. On success,
            // RequestReplyListenerImpl.invokeCallback does the decrement.
            outstandingRequestsTracker.incrementOutstandingRequestCount();
            validatePublisher();
            RequestReplyListener callback = new RequestReplyListenerImpl(replyMessageHandler, this);
            requestor.request(solaceMessage, callback, replyTimeout, requestDestination, messageContext);
            invokeRequestPublishHook(outboundMessage, null);
        } catch (IllegalArgumentException ex) {
            outstandingRequestsTracker.decrementOutstandingRequestCount();
            invokeRequestPublishHook(outboundMessage, ex);
            throw ex;
        } catch (Exception e) {
            outstandingRequestsTracker.decrementOutstandingRequestCount();
            invokeRequestPublishHook(outboundMessage, e);
            errorNotificationDispatcher.onException(PublisherBuffers.Publishable.of(outboundMessage, requestDestination), e, userContextObject, replyMessageHandler);
        }
    }

    /**
     * Reuses the session's default producer when one exists, so the event handler passed here
     * takes effect only when this call creates that producer. Any failure is wrapped with a
     * generic creation message.
     */
    @Internal
    XMLMessageProducer createSessionDefaultProducer(JCSMPStreamingPublishEventHandler eventHandler) throws PubSubPlusClientException {
        try {
            ClientSession clientSession = serviceInternalView.getClientSession();
            if (clientSession.getDefaultProducer() == null) {
                clientSession.getDirectMessageProducer(eventHandler);
            }
            return clientSession.getDefaultProducer();
        } catch (Exception e) {
            throw new PubSubPlusClientException("Failed to create message publisher", e);
        }
    }

    /**
     * Creates a new requestor from the client session and wraps any failure.
     */
    @Internal
    Requestor createRequester() throws PubSubPlusClientException {
        try {
            ClientSession clientSession = serviceInternalView.getClientSession();
            return clientSession.createRequestor();
        } catch (Exception e) {
            throw new PubSubPlusClientException("Failed to create message publisher", e);
        }
    }

    /**
     * Terminating or terminated is checked first, so a publisher that was shut down reports
     * termination rather than not started.
     */
    @Internal
    void validatePublisher() {
        if (isTerminating() || isTerminated()) {
            throw new IllegalStateException("Message publisher was terminated");
        }
        if (!isRunning()) {
            throw new IllegalStateException("Message publisher not started");
        }
    }

    /**
     * Called from startAsync after the state is already STARTED. Any exception here makes
     * startAsync terminate the publisher, and onTerminate removes the listeners registered here.
     */
    @Internal
    void onStart() throws PubSubPlusClientException {
        serviceInternalView.getClientSession().addServiceInterruptionListener(serviceInterruptionListener);
        serviceInternalView.getClientSession().addClientSessionStateListener(closedSessionListener);
        this.sessionDefaultProducer = createSessionDefaultProducer(publishEventHandler);
        this.requestor = createRequester();

        serviceInternalView.enableConsumerAPI();
    }

    /**
     * Immediate termination: marks the state terminated, shuts down without waiting and counts
     * still-outstanding requests as lost. The exception is thrown from finally, so it replaces any
     * exception from onTerminate itself.
     */
    @Internal
    void terminateNow()
            throws PubSubPlusClientException.IncompleteMessageDeliveryException,
            PubSubPlusClientException, IllegalStateException
    {
        stateHolder.set(STATE_TERMINATED);
        // Filled by postTerminateNowTask while onTerminate runs.
        AtomicInteger lostMessages = new AtomicInteger(0);

        try {
            logger.debug(instanceName + " is being non gracefully terminated");
            onTerminate(null, postTerminateNowTask, lostMessages);
            logger.debug(instanceName + " is terminated");
        } finally {

            // is there a problem with lost messages
            int lostMessageCount = lostMessages.get();
            if (lostMessageCount > 0) {
                throw new PubSubPlusClientException.IncompleteMessageDeliveryException(String.format("Delivery of %d messages could not be completed due to non graceful termination", lostMessageCount), lostMessageCount);
            }
        }
    }

    /**
     * Shared shutdown sequence. The pre-task, state change and listener removal run in try;
     * closing both dispatchers and running the post-task happen in finally, so the error
     * dispatcher's thread is released even when earlier steps fail. Because the dispatchers close
     * before the post-task, publish-failure notifications raised while it waits are dropped.
     */
    @Internal
    void onTerminate(final Task<RequestReplyMessagePublisherImpl> preTerminationTask,
                     final Task<RequestReplyMessagePublisherImpl> postTerminationTask) {

        try {
            if (preTerminationTask != null) {
                preTerminationTask.run(this);
            }

            // mark this publisher as terminated
            stateHolder.set(STATE_TERMINATED);

            serviceInternalView.getClientSession().removeServiceInterruptionListener(serviceInterruptionListener);
            serviceInternalView.getClientSession().removeClientSessionStateListener(closedSessionListener);

            if (logger.isDebugEnabled()) {
                logger.debug(instanceName + " publisher is shutdown");
            }
        } finally {
            // close all resources used by this publisher in all cases
            terminationNotificationDispatcher.close();
            errorNotificationDispatcher.close();

            // run the post-termination task after the dispatchers are closed
            if (postTerminationTask != null) {
                postTerminationTask.run(this);
            }
        }
    }

    /**
     * Same sequence as the two-task overload, except the post-task also receives a caller-supplied
     * value c, which terminateNow uses to collect the lost-request count.
     */
    @Internal
    <C> void onTerminate(final Task<RequestReplyMessagePublisherImpl> preTerminationTask,
                         final BiTask<RequestReplyMessagePublisherImpl, C> postTerminationTask,
                         final C c) {

        try {
            if (preTerminationTask != null) {
                preTerminationTask.run(this);
            }

            // mark this publisher as terminated
            stateHolder.set(STATE_TERMINATED);

            serviceInternalView.getClientSession().removeServiceInterruptionListener(serviceInterruptionListener);
            serviceInternalView.getClientSession().removeClientSessionStateListener(closedSessionListener);

            if (logger.isDebugEnabled()) {
                logger.debug(instanceName + " publisher is shutdown");
            }
        } finally {
            // close all resources used by this publisher in all cases
            terminationNotificationDispatcher.close();
            errorNotificationDispatcher.close();

            // run the post-termination task after the dispatchers are closed
            if (postTerminationTask != null) {
                postTerminationTask.run(this, c);
            }
        }
    }

    /**
     * Static, so it reaches publisher state only through its argument. Unlike the silent post-task
     * it leaves the tracker open and reports the count through lostMessages for terminateNow to
     * throw.
     */
    private static final BiTask<RequestReplyMessagePublisherImpl, AtomicInteger> postTerminateNowTask = (publisher, lostMessages) -> {
        int outstandingRequests = publisher.outstandingRequestsTracker.getOutStandingRequests();

        boolean hasOutstandingRequests = outstandingRequests > 0;

        if (hasOutstandingRequests) {
            lostMessages.set(outstandingRequests);
            publisher.serviceInternalView.getApiMetricsCollector().increaseMetric(Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, outstandingRequests);

            if (logger.isWarnEnabled()) {
                logger.warn(publisher.instanceName + " not gracefully terminated before all messages were processed.");
            }
        }
    };

    /**
     * Delivers publish failures to ReplyMessageHandlers on a single thread from a named thread
     * factory, so handler code runs there rather than on the thread that reported the failure.
     * closeLock keeps each submission and close mutually exclusive, so no task is submitted after
     * the executor has been shut down.
     */
    @Internal
    @ProviderType
    private class PublishFailureNotificationDispatcher {
        private final ExecutorService failureNotificationExecutorService =
                Executors.newSingleThreadExecutor(new ThreadFactories.NamedDaemonThreadFactory(instanceName + "-error-dispatcher"));
        private final ReentrantLock closeLock = new ReentrantLock();
        private final AtomicBoolean closed = new AtomicBoolean(false);

        /**
         * Ignores calls without an exception, a Publishable or a handler, and drops notifications
         * once closed. If the executor rejects the task, the handler is called on the current
         * thread, and its exceptions are logged at debug level.
         */
        void onException(PublisherBuffers.Publishable<Topic> publishable, Exception e, Object userContextObject, ReplyMessageHandler replyMessageHandler) {
            if (e == null || publishable == null || replyMessageHandler == null) {
                return;
            }
            final ScheduledFailureNotification notification = new ScheduledFailureNotification(publishable, e, userContextObject, replyMessageHandler);

            closeLock.lock();
            try {
                if (closed.get()) {
                    return;
                }

                failureNotificationExecutorService.submit(notification);
            } catch (RejectedExecutionException ex) {
                if (logger.isWarnEnabled()) {
                    logger.warn(instanceName + " could not schedule publisher failure notification, processing notification on a dispatcher thread");
                }
                try {
                    notification.call();
                } catch (Exception exc) {
                    logger.debug("Exception by customer callback during publish error notification processing", exc);
                }
            } finally {
                closeLock.unlock();
            }
        }

        /**
         * Variant without a Publishable, used for errors reported by the producer's event handler.
         * It follows the same drop, fallback and logging rules as the overload above.
         */
        void onException(Exception e, Object userContextObject, ReplyMessageHandler replyMessageHandler) {
            if (e == null || replyMessageHandler == null) {
                return;
            }
            final ScheduledFailureNotification notification = new ScheduledFailureNotification(e, userContextObject, replyMessageHandler);

            closeLock.lock();
            try {
                if (closed.get()) {
                    return;
                }

                failureNotificationExecutorService.submit(notification);
            } catch (RejectedExecutionException ex) {
                logger.warn(instanceName + " could not schedule publisher failure notification, processing notification on a dispatcher thread");
                try {
                    notification.call();
                } catch (Exception exc) {
                    logger.debug("Exception by customer callback during publish error notification processing", exc);
                }
            } finally {
                closeLock.unlock();
            }
        }

        /**
         * Only the first call passes the compare-and-set and shuts the executor down; shutdown
         * still lets already queued notifications run.
         */
        void close() {
            closeLock.lock();
            try {
                if (closed.compareAndSet(false, true) && !failureNotificationExecutorService.isShutdown()) {
                    failureNotificationExecutorService.shutdown();
                }
            } catch (Exception e) {
                logger.warn("Problem with closing internal failure notification dispatcher", e);
            } finally {
                closeLock.unlock();
            }
        }

        /**
         * One queued failure delivery: the handler receives a null reply, the user context and the
         * failure as a PubSubPlusClientException.
         */
        @Internal
        @ProviderType
        class ScheduledFailureNotification implements Callable<Void> {
            final Exception e;
            final PublisherBuffers.Publishable<Topic> publishable;
            final Object userContextObject;
            final ReplyMessageHandler replyMessageHandler;

            ScheduledFailureNotification(PublisherBuffers.Publishable<Topic> publishable, Exception e, Object userContextObject, ReplyMessageHandler replyMessageHandler) {
                this.publishable = publishable;
                this.e = e;
                this.userContextObject = userContextObject;
                this.replyMessageHandler = replyMessageHandler;
            }

            ScheduledFailureNotification(Exception e, Object userContextObject, ReplyMessageHandler replyMessageHandler) {
                this.e = e;
                this.userContextObject = userContextObject;
                this.replyMessageHandler = replyMessageHandler;
                this.publishable = PublisherBuffers.Publishable.none();
            }

            @Override
            public Void call() throws Exception {
                ReplyMessageHandler l = replyMessageHandler;
                if (l == null) {
                    return null;
                }

                l.onMessage(null, userContextObject, mapException(e));
                return null;
            }

            /**
             * Keeps PubSubPlusClientException instances unchanged and wraps any other exception,
             * so handlers always see that one type.
             */
            PubSubPlusClientException mapException(Exception e) {
                if (e instanceof PubSubPlusClientException) {
                    return (PubSubPlusClientException) e;
                }
                return new PubSubPlusClientException(e);
            }
        }
    }

    /**
     * Supplies increasing correlation keys per publisher, starting from a random offset.
     * nextLong(1, 1000) yields 1 to 999, so the first key handed out is between 2 and 1000.
     */
    @Internal
    @ProviderType
    static class MessageCorrelationKeyProvider implements Serializable {
        private static final long serialVersionUID = -5420202750378500494L;
        final AtomicLong messageKeyProvider = new AtomicLong(ThreadLocalRandom.current().nextLong(1, 1000));

        Long nextLongKey() {
            return messageKeyProvider.incrementAndGet();
        }
    }

    /**
     * Correlation object handed to the requestor with each asynchronous request; it carries the
     * user context and reply handler back to the callbacks. Equality and hash use only the
     * correlation key, so two contexts with the same key are equal whatever their other fields
     * hold.
     */
    @Internal
    @ProviderType
    static class CorrelationContext implements Serializable {
        private static final long serialVersionUID = -6070196827721125521L;
        private final Long correlationKey;
        private volatile Object userContext;
        private volatile PubSubPlusClientException exception;
        private volatile OutboundMessage linkedMessage;
        /**
         * Transient, so a serialized copy carries no handler.
         */
        private transient ReplyMessageHandler replyMessageHandler;

        CorrelationContext(Long correlationKey, Object userContext, OutboundMessage message, ReplyMessageHandler replyMessageHandler) {
            this.correlationKey = correlationKey;
            this.userContext = userContext;
            this.linkedMessage = message;
            this.replyMessageHandler = replyMessageHandler;
        }

        public Long getCorrelationKey() {
            return correlationKey;
        }

        public Object getUserContext() {
            return userContext;
        }

        public PubSubPlusClientException getException() {
            return exception;
        }

        public ReplyMessageHandler getReplyMessageHandler() {
            return replyMessageHandler;
        }

        public void setException(PubSubPlusClientException exception) {
            this.exception = exception;
        }

        public OutboundMessage getLinkedMessage() {
            return linkedMessage;
        }

        /**
         * Drops the references to message, handler, user context and exception but keeps the key,
         * so equality and hash are unchanged after clearing.
         */
        public void clear() {
            linkedMessage = null;
            exception = null;
            userContext = null;
            replyMessageHandler = null;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CorrelationContext context = (CorrelationContext) o;
            return Objects.equals(correlationKey, context.correlationKey);
        }

        @Override
        public int hashCode() {
            return correlationKey != null ? correlationKey.hashCode() : 0;
        }
    }

    /**
     * Per-request JCSMP listener. Each of the three outcomes goes through invokeCallback, which
     * calls the handler once and decrements the parent's outstanding count in its finally block.
     */
    @Internal
    @ProviderType
    private static class RequestReplyListenerImpl implements RequestReplyListener {
        final ReplyMessageHandler replyMessageHandler;
        final RequestReplyMessagePublisherImpl parentPublisher;

        RequestReplyListenerImpl(
                final ReplyMessageHandler replyMessageHandler,
                final RequestReplyMessagePublisherImpl parentPublisher) {
            this.replyMessageHandler = replyMessageHandler;
            this.parentPublisher = parentPublisher;
        }

        @Override
        public void onException(final JCSMPException e, final Object correlationKey) {
            invokeCallback(null, correlationKey, new PubSubPlusClientException(e));
        }

        @Override
        public void onReply(final BytesXMLMessage reply, final Object correlationKey) {
            invokeCallback(reply, correlationKey, null);
        }

        @Override
        public void onTimeout(final Object correlationKey) {
            invokeCallback(null, correlationKey, new PubSubPlusClientException.TimeoutException("Request Timeout"));
        }

        void invokeCallback(final BytesXMLMessage reply,
                            final Object internalSolaceCorrelationKey,
                            final PubSubPlusClientException internalSolaceException) {
            // exceptions from the Solace Java API or from this implementation are handed to the
            // application through the reply handler; exceptions thrown by the handler are logged only
            try {
                // an exception reported by the Solace Java API takes precedence over a problem with the correlation key
                PubSubPlusClientException apiException = null;
                // A missing or unknown key produces an API exception, which is used only when
                // JCSMP reported none.
                if (internalSolaceCorrelationKey == null) {
                    apiException = new PubSubPlusClientException("correlation key can't be null");
                } else if (!(internalSolaceCorrelationKey instanceof CorrelationContext)) {
                    apiException = new PubSubPlusClientException(
                            "Unknown correlation key type: " + internalSolaceCorrelationKey.getClass().getCanonicalName());
                }

                PubSubPlusClientException exception = (internalSolaceException != null) ? internalSolaceException : apiException;
                CorrelationContext messageContext =
                        (CorrelationContext) internalSolaceCorrelationKey;
                // A null key leaves the user context null while the handler is still called.
                Object userContext = (messageContext != null) ? messageContext.userContext : null;
                // The raw reply is converted only when one arrived; timeouts and errors pass a
                // null message to the handler.
                InboundMessage replyMsg = (reply != null) ? MessageReceiver.InboundMessageImpl.toInboundMessage(reply) : null;
                try {
                    replyMessageHandler.onMessage(replyMsg, userContext, exception);
                } catch (Exception appException) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Application code threw an unhandled exception while processing reply in ReplyMessageHandler", appException);
                    }
                }
            } finally {
                // Runs in every outcome, so the count drops once per accepted request, and
                // awaitTermination waits on that count.
                parentPublisher.outstandingRequestsTracker.decrementOutstandingRequestCount();
            }
        }
    }

    /**
     * Exposes this publisher's instance name and id to the management interface.
     */
    @Internal
    @ProviderType
    private class RequestReplyPublisherInfoImpl implements ManageablePublisher.PublisherInfo {
        @Override
        public String getInstanceName() {
            return RequestReplyMessagePublisherImpl.this.instanceName;
        }

        @Override
        public long getId() {
            return RequestReplyMessagePublisherImpl.this.id;
        }
    }

    /**
     * Counts requests in flight and lets termination wait for the count to reach zero. The count
     * is an AtomicInteger changed without the lock. The lock and condition serve only to park the
     * waiting thread and wake it.
     */
    @Internal
    @ProviderType
    public class OutStandingRequestTracker {
        private final AtomicInteger outstandingRequests;
        private final Lock outstandingRequestsLock;
        private final Condition zeroOutstandingRequestsCondition;

        public OutStandingRequestTracker() {
            this.outstandingRequests = new AtomicInteger(0);
            this.outstandingRequestsLock = new ReentrantLock();
            this.zeroOutstandingRequestsCondition = outstandingRequestsLock.newCondition();
        }

        public void incrementOutstandingRequestCount() {
            outstandingRequests.incrementAndGet();
        }

        /**
         * Signals only during a graceful drain, when awaitTermination may be waiting; otherwise
         * the decrement takes no lock. Waiters recheck the count, so a signal while requests
         * remain just makes them wait again.
         */
        public void decrementOutstandingRequestCount() {
            outstandingRequests.decrementAndGet();
            if (gracefulShutdownInProgress) {
                outstandingRequestsLock.lock();
                try {
                    zeroOutstandingRequestsCondition.signalAll();
                } finally {
                    outstandingRequestsLock.unlock();
                }
            }
        }

        /**
         * Waits up to gracePeriod milliseconds for the count to drop below 1, recomputing the
         * remaining time after each wake-up. For example, with a 1000 ms grace and a wake-up after
         * 400 ms while 2 requests remain, the next wait lasts about 600 ms. It returns at once,
         * without locking, when nothing is outstanding.
         */
        public void awaitTermination(long gracePeriod) throws InterruptedException {
            if (outstandingRequests.get() < 1) {
                return;
            }
            long remainingGracePeriod = gracePeriod;
            long endTime = System.currentTimeMillis() + gracePeriod;
            outstandingRequestsLock.lockInterruptibly();
            try {
                while (outstandingRequests.get() >= 1 && remainingGracePeriod > 0) {
                    // await returns false when its time ran out. Either way the remaining time is
                    // recomputed, and the loop stops once it is no longer positive.
                    boolean returnedBeforeTimeLapsed = zeroOutstandingRequestsCondition.await(remainingGracePeriod, TimeUnit.MILLISECONDS);
                    if (returnedBeforeTimeLapsed && outstandingRequests.get() < 1) {
                        break;
                    } else {
                        remainingGracePeriod = endTime - System.currentTimeMillis();
                    }
                }
            } finally {
                outstandingRequestsLock.unlock();
            }
        }

        public int getOutStandingRequests() {
            return outstandingRequests.get();
        }

        /**
         * Forces the count to zero and wakes every waiter, so any thread inside awaitTermination
         * returns promptly.
         */
        public void close() {
            outstandingRequests.set(0);
            outstandingRequestsLock.lock();
            try {
                zeroOutstandingRequestsCondition.signalAll();
            } finally {
                outstandingRequestsLock.unlock();
            }
        }
    }
}
