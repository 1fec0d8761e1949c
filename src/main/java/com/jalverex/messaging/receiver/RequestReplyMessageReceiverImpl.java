/*
 * Receives request messages through a delegate direct receiver and hands each one to an
 * application handler, together with a replier that publishes the response through a delegate
 * direct publisher. The lifecycle lives in one AtomicStampedReference: the stamp is the state,
 * from STATE_NOT_STARTED to STATE_TERMINATED, and the reference is the pending start or
 * termination future. Start and terminate loop on compare-and-set, so concurrent callers see a
 * single transition. Starting starts the publisher and then the receiver, and termination stops
 * both, either at once or with a grace period. Each reply carries a CorrelationContext as its
 * correlation key, which the reply failure listener unpacks to rebuild a FailedReplyEvent with the
 * original request.
 */
package com.jalverex.messaging.receiver;

import com.jalverex.messaging.DirectMessagePublisherBuilder;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.publisher.DirectMessagePublisher;
import com.jalverex.messaging.publisher.OutboundMessage;
import com.jalverex.messaging.resources.ReceiverInfo;
import com.jalverex.messaging.resources.ShareName;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.async.ExtendedCompletableFuture;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.SolaceMessageUtil;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.XMLMessage;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicStampedReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * The RequestReplyMessageReceiverImpl receives request messages through a delegate direct receiver
 * and lets the application reply, through a {@link Replier}, to the reply-to destination of each request.
 *
 */
@Internal
@ProviderType
public class RequestReplyMessageReceiverImpl implements RequestReplyMessageReceiver {

    /**
     * Shared by all instances; every log call below is guarded by its level check.
     */
    private static final Log logger = LogFactory.getLog(RequestReplyMessageReceiverImpl.class);

    // Receiver life cycle stages
    static final int STATE_NOT_STARTED = 0;

    /**
     * Set while a start is in progress; the stamp's reference then holds the future that start
     * callers receive.
     */
    static final int STATE_STARTING = 1;

    static final int STATE_STARTED = 2;

    /**
     * States are ordered, so a stamp at or above this value means termination was requested or
     * done, which the start path tests with a comparison.
     */
    static final int STATE_TERMINATING = 3;

    static final int STATE_TERMINATED = 4;

    /**
     * State holder for the receiver lifecycle management
     */
    final AtomicStampedReference<CompletableFuture> stateHolder = new AtomicStampedReference<>(null, STATE_NOT_STARTED);

    /**
     * Taken from the class-wide counter, so the first instance built gets 1; reported by
     * receiverInfo and used in instanceName.
     */
    private final long id;

    /**
     * Prefix of every log line, e.g. "RequestReplyMessageReceiver@3" for the third instance built.
     */
    private final String instanceName;

    /**
     * Static, so ids are unique and increasing across all instances of this class.
     */
    private static final AtomicLong instanceIdGenerator = new AtomicLong(0);

    /**
     * Checked for a connection before starting, and passed to each replier to update the
     * discarded-publish metric.
     */
    private final MessagingServiceInternalView serviceInternalView;

    /**
     * Source of every request; its termination listener is set in the constructor and its
     * lifecycle follows this receiver's.
     */
    private final DirectMessageReceiverImpl delegateReceiver;

    /**
     * Built once from the replier builder and shared by every replier, so all replies and reply
     * failures go through this one publisher.
     */
    private final DirectMessagePublisher delegatePublisher;

    /**
     * Supplies the numeric key of the CorrelationContext attached to each reply.
     */
    private final MessageCorrelationKeyProvider messageKeyProvider;

    private final ReceiverInfo receiverInfo;

    /**
     * May be null; read only by the internal termination listener when the delegate receiver
     * terminates.
     */
    private LifecycleControl.TerminationNotificationListener applicationTerminationNotificationListener;

    /**
     * Constructor for RequestReplyMessageReceiverImpl.
     *
     * @param serviceInternalView Messaging Service Internal View
     * @param topicSubscriptions List of TopicSubscription
     * @param replierBuilder {@link DirectMessagePublisherBuilder}
     */
    public RequestReplyMessageReceiverImpl(final MessagingServiceInternalView serviceInternalView,
                                           final TypedProperties receiverConfiguration,
                                           final DirectMessagePublisherBuilder replierBuilder,
                                           final List<TopicSubscription> topicSubscriptions) {
        // Same as the five-argument constructor, with the no-op share name passed to the delegate
        // receiver.
        this(serviceInternalView, receiverConfiguration, replierBuilder, topicSubscriptions, ShareName.ShareNameImpl.noOp());
    }

    /**
     * Constructor for Request-Reply Message Receiver
     *
     * @param serviceInternalView internal view of the messaging service
     * @param receiverConfiguration properties of the receiver
     * @param replierBuilder message replier builder
     * @param topicSubscriptions subscriptions of the delegate receiver
     * @param shareName share name of the delegate receiver
     */
    public RequestReplyMessageReceiverImpl(final MessagingServiceInternalView serviceInternalView,
                                           final TypedProperties receiverConfiguration,
                                           final DirectMessagePublisherBuilder replierBuilder,
                                           final List<TopicSubscription> topicSubscriptions,
                                           final ShareName shareName) {
        // The info object reads id and instanceName when called, not when built, so creating it
        // before they are assigned is harmless.
        this.receiverInfo = new RequestReplyReceiverInfoImpl();
        this.id = instanceIdGenerator.incrementAndGet();
        this.instanceName = "RequestReplyMessageReceiver@" + this.id;
        this.serviceInternalView = serviceInternalView;
        this.delegateReceiver = new DirectMessageReceiverImpl(
                serviceInternalView,
                receiverConfiguration,
                topicSubscriptions,
                shareName);
        // The publisher is built here but not started; startAsync starts it before the receiver.
        this.delegatePublisher = replierBuilder.build();
        // Keys start from a random value; see MessageCorrelationKeyProvider.
        this.messageKeyProvider = new MessageCorrelationKeyProvider();
        // Runs when the delegate receiver reports termination: the application listener is called
        // first, with its exceptions swallowed so they cannot stop the state change, then this
        // receiver is marked terminated.
        final LifecycleControl.TerminationNotificationListener internalTerminationNotificationListener = terminationEvent -> {
            if (this.applicationTerminationNotificationListener != null) {
                try {
                    this.applicationTerminationNotificationListener.onTermination(terminationEvent);
                } catch (Exception e) {
                    // Nothing to do here
                }
            }
            // Without this the stamp would still read STATE_STARTED after the delegate is gone,
            // and isRunning would keep returning true.
            terminateOnUnsolicitedInterruption();
        };
        // Registered once; the application's listener is stored separately and called from this
        // one, so it can be replaced later without touching the delegate.
        this.delegateReceiver.setTerminationNotificationListener(internalTerminationNotificationListener);
    }

    @Override
    public void setReceiveFailureListener(final ReceiveFailureListener receiveFailureListener) {
        // Passed straight through, since receive failures come only from the delegate receiver.
        this.delegateReceiver.setReceiveFailureListener(receiveFailureListener);
    }

    @Override
    public void setTerminationNotificationListener(final LifecycleControl.TerminationNotificationListener listener) {
        // Only stored; the listener registered on the delegate calls it. Null turns the callback
        // off.
        this.applicationTerminationNotificationListener = listener;
    }

    @Override
    public void setReplyFailureListener(final ReplyFailureListener listener) {
        // A null listener clears the publisher's failure listener instead of installing a wrapper
        // around null.
        if (listener == null) {
            this.delegatePublisher.setPublishFailureListener(null);
        } else {
            // Each failed reply publish becomes a FailedReplyEvent. The request is recovered from
            // the CorrelationContext that ReplierImpl.reply set as correlation key, e.g. a reply
            // whose key is a context holding request R yields an event whose request message is R.
            this.delegatePublisher.setPublishFailureListener(failedPublishEvent -> {
                // Wrapping the original failed publish event in a replier specific object
                InboundMessage requestMessage = null;
                final OutboundMessage responseMessage = failedPublishEvent.getMessage();
                if (responseMessage != null) {

                    // A key that is not a CorrelationContext, or a context whose user context is
                    // not an InboundMessage, leaves the event's request message null.
                    final Object correlationKey = responseMessage.getCorrelationKey();
                    if ((correlationKey != null) && correlationKey instanceof RequestReplyMessageReceiverImpl.CorrelationContext) {
                        final RequestReplyMessageReceiverImpl.CorrelationContext correlationContext = (RequestReplyMessageReceiverImpl.CorrelationContext) correlationKey;
                        final Object userContext = correlationContext.getUserContext();
                        if (userContext != null && userContext instanceof InboundMessage) {
                            requestMessage = (InboundMessage) userContext;
                        }
                    }
                }
                // Message, destination, exception and timestamp are copied unchanged from the
                // publish failure event.
                final FailedReplyEvent failedReplyEvent = new FailedReplyEvent(requestMessage, failedPublishEvent.getMessage(),
                        failedPublishEvent.getDestination(), failedPublishEvent.getException(), failedPublishEvent.getTimeStamp());

                // Exceptions from the application listener are logged at warn and dropped, so they
                // never propagate back into the publisher.
                try {
                    listener.onFailedReply(failedReplyEvent);
                } catch (Exception e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Application code threw an unhandled exception while processing FailedReplyEvent in ReplyFailureListener", e);
                    }
                }
            });
        }
    }

    @Override
    public boolean isRunning() {
        // Only the stamp is read, so a receiver in STATE_STARTING is not yet running.
        return STATE_STARTED == stateHolder.getStamp();
    }

    @Override
    public boolean isTerminated() {
        return STATE_TERMINATED == stateHolder.getStamp();
    }

    @Override
    public boolean isTerminating() {
        return STATE_TERMINATING == stateHolder.getStamp();
    }

    /**
     * @return RequestReplyMessageReceiver
     * @throws PubSubPlusClientException
     */
    @Override
    public RequestReplyMessageReceiver start() throws PubSubPlusClientException {
        // Blocks on startAsync. An ExecutionException cause is rethrown as is when it is a
        // PubSubPlusClientException or IllegalStateException, and any other cause is wrapped in a
        // PubSubPlusClientException.
        try {
            this.startAsync().get();
        } catch (final ExecutionException e) {
            final Throwable t = e.getCause();
            if (t != null) {
                if (t instanceof PubSubPlusClientException) {
                    throw (PubSubPlusClientException)t;
                } else if (t instanceof IllegalStateException) {
                    throw (IllegalStateException)t;
                } else {
                    throw new PubSubPlusClientException(t);
                }
            } else {
                // An ExecutionException without a cause is only logged, and start then returns
                // normally.
                if (logger.isErrorEnabled()) {
                    logger.error(instanceName + " failed to start", e);
                }
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before converting to the client's interrupted exception.
            Thread.currentThread().interrupt();
            throw new PubSubPlusClientException.RequestInterruptedException("Message receiver start was canceled", e);
        } catch (final CancellationException e) {
            // A start future failed or cancelled with a CancellationException, e.g. by a
            // termination during start, is reported like an interrupt.
            throw new PubSubPlusClientException.RequestInterruptedException("Message receiver start was canceled", e);
        }
        return this;
    }

    @Override
    public <RequestReplyMessageReceiver> CompletableFuture<RequestReplyMessageReceiver> startAsync() {
        // These early checks throw to the caller; the same conditions found inside the loop come
        // back as a failed future instead.
        int state = stateHolder.getStamp();
        if (STATE_TERMINATING == state || STATE_TERMINATED == state) {
            throw new IllegalStateException("Message receiver is already terminated");
        }
        if (!this.serviceInternalView.isConnected()) {
            throw new IllegalStateException("Message receiver can't be started when service is not connected");
        }


        // Repeats until a compare-and-set wins or a state with a fixed answer is seen; a lost race
        // breaks out of the switch and reads the state again.
        while(true) {
            if (!this.serviceInternalView.isConnected()) {
                return ExtendedCompletableFuture.failedFuture(new IllegalStateException("Message receiver can't be started when service is not connected"));
            }

            // get fills the one-element array with the stamp, so the reference and the stamp are
            // read as one consistent pair.
            int[] currentStateHolder = new int[1];
            CompletableFuture currentFuture = stateHolder.get(currentStateHolder);
            final int currentState = currentStateHolder[0];
            switch(currentState) {
                case STATE_NOT_STARTED:
                    final ExtendedCompletableFuture<RequestReplyMessageReceiver> starting = new ExtendedCompletableFuture<>();
                    // Only one caller can move the state from not started to starting; the others
                    // loop and then receive the winner's future under STATE_STARTING or
                    // STATE_STARTED.
                    final boolean stateChanged = this.stateHolder.compareAndSet(null, starting, STATE_NOT_STARTED, STATE_STARTING);
                    if (!stateChanged) {
                        break;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(instanceName + " is being started");
                    }

                    try {
                        // Moves to STATE_STARTED while keeping the same future. This fails only if
                        // another thread changed the state meanwhile, such as terminateAsync
                        // setting STATE_TERMINATED.
                        final boolean startingToStarted = stateHolder.compareAndSet(starting, starting, STATE_STARTING, STATE_STARTED);
                        if (!startingToStarted) {
                            final int newCurrentState = stateHolder.getStamp();
                            // A termination seen here shuts down both delegates and fails the
                            // future with a CancellationException, which start turns into a
                            // RequestInterruptedException.
                            if (newCurrentState >= STATE_TERMINATING) {
                                this.onTerminate();
                                starting.completeExceptionally(new CancellationException("Starting of message receiver was interrupted"));
                                return starting;
                            }
                        } else {
                            // Publisher first, so a replier handed out with the first request
                            // already has a started publisher.
                            this.delegatePublisher.start();
                            this.delegateReceiver.start();
                        }

                        // Also reached when the second compare-and-set failed without a
                        // termination being seen; the future then completes normally.
                        starting.complete((RequestReplyMessageReceiver) this);
                        if (logger.isDebugEnabled()) {
                            logger.debug(instanceName + " is started");
                        }
                    } catch (final Exception e) {
                        // Any failure while starting a delegate ends this receiver for good:
                        // STATE_TERMINATED, both delegates shut down, and the future failed with
                        // the wrapped cause.
                        stateHolder.set(null, STATE_TERMINATED);
                        this.onTerminate();
                        starting.completeExceptionally(PubSubPlusClientException.of(e));
                        if (logger.isErrorEnabled()) {
                            logger.error(instanceName + " failed to start and is terminating", e);
                        }
                    }

                    // The callback given here marks the receiver terminated and shuts down both
                    // delegates; its log text ties it to a cancelled start.
                    return ExtendedCompletableFuture.onCancellation(starting, (service, throwable) -> {
                        stateHolder.set(null, STATE_TERMINATED);
                        this.onTerminate();
                        if (logger.isDebugEnabled()) {
                            logger.debug(instanceName + " async start was canceled");
                        }
                    });
                // Concurrent or repeated starts all get the future of the call that won the first
                // transition.
                case STATE_STARTING:
                case STATE_STARTED:
                    return currentFuture;
                // Termination requested or done: reported through a failed future rather than
                // thrown, because the early check may have run before the termination.
                default:
                    return ExtendedCompletableFuture.failedFuture(new IllegalStateException("Message receiver is already terminated"));
            }
        }
    }

    @Override
    public <RequestReplyMessageReceiver> void startAsync(final CompletionListener<RequestReplyMessageReceiver> startListener)
            throws PubSubPlusClientException, IllegalStateException {
        // A null listener is rejected before anything starts.
        Validation.nullIllegal(startListener, "Start listener can't be null");

        final CompletableFuture<RequestReplyMessageReceiver> onceStarted = startAsync();
        onceStarted.whenComplete((receiver, throwable) -> {
            try {
                // On failure the listener gets the throwable's cause, not the throwable itself;
                // exceptions it throws are logged at warn.
                startListener.onCompletion(receiver, throwable == null ? null : throwable.getCause());
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Application code throw an unhandled exception by processing async start completion notification", e);
                }
            }
        });
    }

    @Override
    public void terminate(final long gracePeriod) throws PubSubPlusClientException.IncompleteMessageDeliveryException, PubSubPlusClientException, IllegalStateException {
        // A zero grace period skips the futures and terminates synchronously through terminateNow.
        if (gracePeriod == 0) {
            terminateNow();
            return;
        }
        // Otherwise blocks until both delegates have finished their graceful termination.
        try {
            terminateAsync(gracePeriod).get();
        }  catch (final ExecutionException e) {
            final Throwable t = e.getCause();
            if (t != null) {
                if (t instanceof PubSubPlusClientException) {
                    throw (PubSubPlusClientException)t;
                } else {
                    throw new PubSubPlusClientException(t);
                }
            } else {
                throw new PubSubPlusClientException(e);
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PubSubPlusClientException.RequestInterruptedException("Message receiver termination was interrupted", e);
        } catch (final Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn(instanceName + " encountered problem during termination.", e);
            }
        }
    }

     void terminateNow() throws PubSubPlusClientException.IncompleteMessageDeliveryException, PubSubPlusClientException, IllegalStateException {

        // The state becomes STATE_TERMINATED before the delegates stop, whatever it was, so
        // startAsync refuses any new start while they shut down.
        stateHolder.set(null, STATE_TERMINATED);

         if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is being non gracefully terminated");
        }

        // Losses from both delegates are added up; e.g. 3 discarded by the receiver and 2 by the
        // publisher give one exception with a count of 5.
        int discardMessageCount = 0;
        PubSubPlusClientException.IncompleteMessageDeliveryException incompleteMessageDeliveryException = null;
        try {
            this.delegateReceiver.terminateNow();
        } catch (final PubSubPlusClientException.IncompleteMessageDeliveryException e ) {
            discardMessageCount += e.getMessageCount();
            incompleteMessageDeliveryException = e;
        }
        // Runs even when the receiver reported discarded messages, because that exception was
        // caught above.
        try {
            this.delegatePublisher.terminate(0);
        } catch (final PubSubPlusClientException.IncompleteMessageDeliveryException e ) {
            discardMessageCount += e.getMessageCount();
            incompleteMessageDeliveryException = e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is terminated");
        }
        // A new exception with the summed count is thrown instead of either original one.
        if (incompleteMessageDeliveryException != null) {
            throw new PubSubPlusClientException.IncompleteMessageDeliveryException(String.format("Delivery of %s messages could not be completed due to non graceful termination", discardMessageCount), discardMessageCount);
        }
    }


    @Override
    public CompletableFuture<Void> terminateAsync(final long gracePeriod) throws PubSubPlusClientException, IllegalStateException {
        // Grace periods below 1 are rejected; terminate sends 0 to terminateNow before reaching
        // here.
        Validation.smallerThanNumbersIllegal(1, gracePeriod, "Grace period < 1");

        while(true) {
            int[] currentStateHolder = new int[1];
            CompletableFuture<?> currentFuture = stateHolder.get(currentStateHolder);
            int currentState = currentStateHolder[0];
            switch(currentState) {
                case STATE_NOT_STARTED:
                    // Never started: goes straight to STATE_TERMINATED, and onTerminate still
                    // shuts down both delegates, since the publisher was already built in the
                    // constructor.
                    boolean stateChanged = this.stateHolder.compareAndSet(null, null, STATE_NOT_STARTED, STATE_TERMINATED);
                    if (!stateChanged) {
                        break;
                    }
                    this.onTerminate();
                    return CompletableFuture.completedFuture(null);
                case STATE_STARTING:
                    // A start in progress: marks the receiver terminated and cancels the start
                    // future. The starting thread's second compare-and-set then fails, and that
                    // thread shuts the delegates down.
                    stateHolder.set(null, STATE_TERMINATED);
                    currentFuture.cancel(true);
                    return CompletableFuture.completedFuture(null);
                case STATE_STARTED:
                    ExtendedCompletableFuture<Void> terminating = new ExtendedCompletableFuture<>();
                    // The terminating future only marks the state for other callers; the caller
                    // gets the combination of both delegates' termination futures.
                    stateChanged = stateHolder.compareAndSet(currentFuture, terminating, STATE_STARTED, STATE_TERMINATING);
                    if (!stateChanged) {
                        break;
                    }
                    try {
                        // allOf completes when both delegate terminations complete, and completes
                        // exceptionally if either of them does.
                        return CompletableFuture.allOf(
                                this.delegateReceiver.terminateAsync(gracePeriod),
                                this.delegatePublisher.terminateAsync(gracePeriod));
                    } finally {
                        // Runs as soon as the combined future is created, not when it completes,
                        // so isTerminated can be true while the delegates are still draining.
                        stateHolder.set(null,STATE_TERMINATED);
                    }
                // Already terminating or terminated: repeated calls complete at once.
                default:
                    return CompletableFuture.completedFuture(null);
            }
        }
    }

    @Override
    public void terminateAsync(final CompletionListener<Void> terminationListener, final long gracePeriod)
            throws PubSubPlusClientException, IllegalStateException {
        // A null listener is rejected before termination begins.
        Validation.nullIllegal(terminationListener, "Termination listener can't be null");

        final CompletableFuture<Void> disconnecting = terminateAsync(gracePeriod);
        disconnecting.whenComplete((nothing, throwable) -> {
            try {
                // The listener gets null as result and, on failure, the throwable's cause;
                // exceptions it throws are logged at warn.
                terminationListener.onCompletion(null, throwable == null ? null : throwable.getCause());
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Application code throw an unhandled exception by processing termination completion notification", e);
                }
            }
        });
    }

    /**
     * Receives a request message on the calling thread and, if one was received, passes it to the message handler.
     * The handler gets a replier only when the request has a reply-to destination and a non-empty correlation id, otherwise the replier is null.
     *
     * @param messageHandler  Actions after receiving of a request message.
     * @throws PubSubPlusClientException Exception occurred while receiving the message.
     */
    @Override
    public void receiveMessage(final RequestMessageHandler messageHandler) throws PubSubPlusClientException {
        // The delegate's blocking receive; a null result leaves the handler uncalled.
        final InboundMessage inboundMessage = this.delegateReceiver.receiveMessage();
        if (inboundMessage != null) {
            doRequestReply(messageHandler, inboundMessage);
        }
    }

    /**
     * Receives a request message on the calling thread, waiting up to the given timeout, and, if one was received,
     * passes it to the message handler.
     *
     * @param messageHandler  Actions after receiving of a request message.
     * @param timeOut timeout passed to the delegate receiver
     * @throws PubSubPlusClientException exception has occurred while receiving the message
     */
    @Override
    public void receiveMessage(final RequestMessageHandler messageHandler, final long timeOut) throws PubSubPlusClientException {
        // How the timeout is interpreted is left to the delegate receiver; a null result leaves
        // the handler uncalled.
        final InboundMessage inboundMessage = this.delegateReceiver.receiveMessage(timeOut);
        if (inboundMessage != null) {
            doRequestReply(messageHandler, inboundMessage);
        }
    }

    /**
     * receiveAsync with the parameter of RequestMessageHandler is a Asynchronous Non-Blocking call.
     *
     * @param messageHandler  Actions after receiving of a request message.
     * @throws PubSubPlusClientException Exception occurred while receiving the message.
     */
    @Override
    public void receiveAsync(RequestMessageHandler messageHandler) throws PubSubPlusClientException {
        // Every message the delegate delivers goes through doRequestReply, so asynchronous
        // handlers get the same replier rules as synchronous ones.
        this.delegateReceiver.receiveAsync(inboundMessage -> {
            doRequestReply(messageHandler, inboundMessage);
        });
    }

    /**
     * receiveAsync with the parameter of RequestMessageHandler and ExecutorService is a Asynchronous Non-Blocking call.<p/>
     *
     * @param messageHandler  Actions after receiving of a request message.
     * @param executorService executor service passed to the delegate receiver for message delivery
     * @throws PubSubPlusClientException exception has occurred while receiving the message
     */
    @Override
    public void receiveAsync(RequestMessageHandler messageHandler, ExecutorService executorService) throws PubSubPlusClientException {
        // Same routing as the one-argument form, with the executor handed to the delegate receiver
        // for delivery.
        this.delegateReceiver.receiveAsync(inboundMessage -> {
            doRequestReply(messageHandler, inboundMessage);
        }, executorService);
    }

    @Override
    public ReceiverInfo receiverInfo() {
        // The same info object is returned for the whole life of the receiver.
        return receiverInfo;
    }

    /**
     * @param messageHandler  Actions after receiving of a request message.
     * @param requestMessage  Message received.
     */
    @Internal
    void doRequestReply(RequestMessageHandler messageHandler, InboundMessage requestMessage) {
        // A null request is ignored, since the async paths forward whatever the delegate passes
        // them.
        if (requestMessage != null) {

            // Getting the reply-to value, if reply-to field is null, set null to replyTo
            final XMLMessage solaceMessage = SolaceMessageUtil.getSolaceMessage(requestMessage);
            // Only the destination name is kept and wrapped again as a Topic, e.g. a reply-to
            // named "a/b" becomes Topic.of("a/b").
            final Topic replyTo =  solaceMessage.getReplyTo() == null ? null : Topic.of(solaceMessage.getReplyTo().getName());
            // Getting correlation ID
            final String correlationId = solaceMessage.getCorrelationId();
            // If replyTo is null or correlationId is empty/null, replier is null
            final Replier replier = (replyTo == null || correlationId == null || correlationId.isEmpty())
                    ? null
                    : new ReplierImpl(this.serviceInternalView, requestMessage, replyTo, correlationId);

            // Handler exceptions are logged at warn and dropped, so they never propagate into the
            // delegate receiver's delivery code.
            try {
                messageHandler.onMessage(requestMessage, replier);
            } catch (final Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Application code threw an unhandled exception while processing request message in RequestMessageHandler", e);
                }
            }
        }
    }


    /**
     * Marks this receiver terminated after the delegate receiver was terminated without being asked to,
     * so that this instance cannot be reused anymore.
     */
    @Internal
    void terminateOnUnsolicitedInterruption() throws PubSubPlusClientException {
        // Only the stamp changes here; neither delegate is called.
        stateHolder.set(null, STATE_TERMINATED);
    }

    /**
     * Terminates the delegate receiver and the delegate publisher immediately.
     */
    @Internal
    void onTerminate() {
        // Receiver first, then publisher, both without a grace period; exceptions from these calls
        // reach the caller.
        this.delegateReceiver.terminateNow();
        this.delegatePublisher.terminate(0);
    }


    /**
     * The ReplierImpl allows the receiver to reply to a request received from the MessageHandler callback.
     * Replies are published to the reply-to destination of the request, carrying its correlation id.
     *
     */
    @Internal
    @ProviderType
    class ReplierImpl implements Replier {

        /**
         * Used only to count a reply discarded by a terminated publisher.
         */
        private final MessagingServiceInternalView serviceInternalView;

        /**
         * The request, stored in each reply's CorrelationContext so a failed reply can be traced
         * back to it.
         */
        private final InboundMessage inboundMessage;

        /**
         * Destination of every reply made through this replier.
         */
        private final Topic replyTo;

        /**
         * Non-null and non-empty when built by doRequestReply, which creates no replier otherwise.
         */
        private final String correlationId;

        ReplierImpl(MessagingServiceInternalView serviceInternalView, InboundMessage inboundMessage, Topic replyTo, String correlationId) {
            this.serviceInternalView = serviceInternalView;
            this.inboundMessage = inboundMessage;
            this.replyTo = replyTo;
            this.correlationId = correlationId;
        }

        /**
         * Publishes the message on the dispatch channel stored in reply-to property in the request message.
         *
         * @param responseMessage The message to publish.
         * @throws PubSubPlusClientException.PublisherOverflowException Specifically reflecting internal buffer overflow.
         * @throws PubSubPlusClientException Reflecting other internal errors.
         */
        @Override
        public void reply(final OutboundMessage responseMessage) throws PubSubPlusClientException.PublisherOverflowException, PubSubPlusClientException {
            // Same as the two-argument reply with no additional properties.
            this.reply(responseMessage, null);
        }

        /**
         * Publishes the message with additionalMessageProperties on the dispatch channel stored in reply-to property in the request message.
         *
         * @param responseMessage The message to publish.
         * @param additionalMessageProperties Provide more properties for responseMessage.
         * @throws PubSubPlusClientException.PublisherOverflowException Specifically reflecting internal buffer overflow.
         * @throws PubSubPlusClientException Reflecting other internal errors.
         */
        @Override
        public void reply(final OutboundMessage responseMessage, Properties additionalMessageProperties) throws PubSubPlusClientException.PublisherOverflowException, PubSubPlusClientException {
            // Marks the underlying XMLMessage as a reply and gives it the request's correlation id
            // before publishing.
            final XMLMessage solaceMessage = SolaceMessageUtil.getSolaceMessage(responseMessage);
            solaceMessage.setAsReplyMessage(true);
            if (this.correlationId != null) {
                solaceMessage.setCorrelationId(this.correlationId);
            }
            // A fresh key for each reply, so two replies to one request get distinct contexts. The
            // context holds the request as user context and the response as linked message, which
            // the reply failure listener unpacks.
            final CorrelationContext messageContext = new CorrelationContext(messageKeyProvider.nextLongKey(), this.inboundMessage, responseMessage);
            // Save this info until error callback
            solaceMessage.setCorrelationKey(messageContext);
            try {
                // Published through the shared delegate publisher to the stored reply-to topic.
                delegatePublisher.publish(responseMessage, this.replyTo, additionalMessageProperties);
            } catch (IllegalStateException ise) {
                // An IllegalStateException from a terminated publisher is counted as a discarded
                // publish and then rethrown; in any other state it is rethrown without counting.
                if (delegatePublisher.isTerminated()) {
                    serviceInternalView.getApiMetricsCollector().incrementMetric(Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED);
                }
                throw ise;
            }
        }

    }

    /**
     * Key provider used to attach a correlation id to a specific message inside the reply failure context
     */
    @Internal
    @ProviderType
    static class MessageCorrelationKeyProvider implements Serializable {
        /**
         * One counter per receiver, shared by all its repliers; incrementAndGet keeps keys
         * distinct across threads.
         */
        final AtomicLong messageKeyProvider;

        MessageCorrelationKeyProvider() {
            // Starts at a random value from 1 to 999 inclusive, so the first key is between 2 and
            // 1000.
            this.messageKeyProvider = new AtomicLong(ThreadLocalRandom.current().nextLong(1,1000));
        }

        Long nextLongKey() {
            return this.messageKeyProvider.incrementAndGet();
        }
    }

    @Internal
    @ProviderType
    static class CorrelationContext implements Serializable {
        private static final long serialVersionUID = 426395239935681793L;

        /**
         * The only field used for equality and hashing.
         */
        private final Long correlationKey;
        /**
         * Volatile so a clear on one thread is seen by readers on other threads; in this receiver
         * it holds the request message.
         */
        private volatile Object userContext;
        /**
         * The response message this context was attached to as correlation key.
         */
        private volatile OutboundMessage linkedMessage;

        CorrelationContext(final Long correlationKey, final Object userContext, final OutboundMessage linkedMessage) {
            this.correlationKey = correlationKey;
            this.userContext = userContext;
            this.linkedMessage = linkedMessage;
        }

        public Long getCorrelationKey() {
            return correlationKey;
        }

        public Object getUserContext() {
            return userContext;
        }

        public OutboundMessage getLinkedMessage() {
            return linkedMessage;
        }

        /**
         * Drops both message references but keeps the key, so equality and hash code do not change
         * after clearing.
         */
        public void clear() {
            linkedMessage = null;
            userContext = null;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final CorrelationContext that = (CorrelationContext) o;
            // Contexts are equal when their keys are equal, whatever messages they hold; two null
            // keys also compare equal.
            return Objects.equals(this.correlationKey, that.correlationKey);
        }

        @Override
        public int hashCode() {
            // Matches equals: a null key hashes to 0.
            return correlationKey != null ? correlationKey.hashCode() : 0;
        }
    }

    /**
     * Provides the instance name and id of this request-reply receiver
     */
    @Internal
    @ProviderType
    private class RequestReplyReceiverInfoImpl implements ReceiverInfo
    {
        /**
         * @return string instance name of the receiver
         */
        @Override
        public String getInstanceName()
        {
            // Reads the enclosing receiver's field, so each info object reports the name of the
            // receiver that created it.
            return instanceName;
        }

        /**
         * @return long instance id of the receiver
         */
        @Override
        public long getId()
        {
            // The enclosing receiver's id, starting at 1 for the first instance.
            return id;
        }
    }

}
