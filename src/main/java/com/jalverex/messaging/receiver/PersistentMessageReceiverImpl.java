/*
 * Consumes a broker queue through a session-layer flow and buffers what the flow delivers until
 * the application takes it. The flow's message listener wraps each delivered message and inserts
 * it into a capacity-aware buffer. receiveMessage and a single dispatcher thread consume from that
 * buffer, and the buffer's low and normal callbacks stop and restart the flow. The life cycle
 * lives in stateHolder and the terminating flag. Application calls, a failed start, a service
 * interruption and session closure all end in onTerminate, which acts only once, empties the
 * buffer and leaves a sentinel so every blocked consumer returns null.
 */
package com.jalverex.messaging.receiver;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.config.MessageAcknowledgementConfiguration.Outcome;
import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration.ReceiverStateChangeListener;
import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration.ReceiverStateChangeListener.ReceiverState;
import com.jalverex.messaging.config.SolaceConstants;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.provider.ReceiverActivationPassivationConfigurationProvider;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.async.ThreadFactories;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.SolaceMessageUtil;
import com.jalverex.messaging.util.internal.TerminationEventImpl;
import com.jalverex.messaging.util.internal.TerminationNotificationDispatcher;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.EndpointProperties;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.FlowEventArgs;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.ReplayStartLocation;
import com.solacesystems.jcsmp.XMLMessage;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.impl.ReplicationGroupMessageIdImpl;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Persistent receiver: binds a flow to its queue on start and buffers what the flow delivers until the
 * application takes it. The buffer stops the flow when it fills up and restarts it once drained.
 */
@Internal
@ProviderType
public class PersistentMessageReceiverImpl implements PersistentMessageReceiver {

    private static final Log logger = LogFactory.getLog(PersistentMessageReceiverImpl.class);
    /**
     * Shared by all instances, so each receiver gets a distinct number for its instanceName, which
     * appears in log lines and in the dispatcher thread's name.
     */
    private static final AtomicLong instanceIdGenerator = new AtomicLong(0);
    /**
     * States only move forward: start moves 0 to 1 with compareAndSet, and onTerminate moves any
     * state to 2 with getAndSet; nothing moves a receiver back.
     */
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_TERMINATED = 2;

    /**
     * Put into the buffer once the receiver terminated, to wake a consumer waiting on it; each consumer that takes
     * it puts it back for the next one.
     */
    private static final ReceiverBuffers.Receivable WAKE_UP = ReceiverBuffers.Receivable.of(null);

    private final AtomicInteger stateHolder = new AtomicInteger(STATE_NOT_STARTED);
    /**
     * True only while onTerminate waits out a positive grace period, so validateReceiving and
     * dispatch still accept calls even though the state is already TERMINATED.
     */
    private volatile boolean terminating = false;
    /**
     * Set by dispatch and never cleared, so a receiver runs at most one dispatcher thread in its
     * lifetime.
     */
    private final AtomicBoolean receivingAsync = new AtomicBoolean(false);
    private final String instanceName;
    private final MessagingServiceInternalView serviceInternalView;
    private final TypedProperties configuration;
    private final List<TopicSubscription> subscriptions;
    /**
     * Outcomes beyond ACCEPTED; settle checks against them, and onStart registers them on the
     * flow.
     */
    private final List<Outcome> outcomes;
    private final Queue queue;
    private final ReceiverBuffers.ReceiverBuffer buffer;
    private final TerminationNotificationDispatcher terminationNotificationDispatcher = new TerminationNotificationDispatcher();
    private final ReceiverStateChangeListener stateChangeListener;
    /**
     * Last state reported to the state change listener; null before the first report.
     */
    private volatile ReceiverState receiverState;
    /**
     * Null until onStart creates the flow; readers copy it into a local first, so the null check
     * and the later use see the same flow.
     */
    private volatile FlowReceiver flow;
    /**
     * Both listeners are kept as fields so that onTerminate can remove the same instances that
     * onStart registered.
     */
    private final MessagingService.ServiceInterruptionListener serviceInterruptionListener;
    private final ClientSession.ClientSessionStateListener closedSessionListener;

    private final XMLMessageListener messageListener = new XMLMessageListener() {
        @Override
        public void onReceive(final BytesXMLMessage message) {
            // Called by the session layer for each delivered message; toInboundMessage rejects a
            // null message, and the receivable is queued for receiveMessage or the dispatcher.
            buffer.insert(ReceiverBuffers.Receivable.of(MessageReceiver.InboundMessageImpl.toInboundMessage(message)));
        }

        @Override
        public void onException(final JCSMPException exception) {
            if (logger.isWarnEnabled()) {
                logger.warn(instanceName + " flow reported a failure", exception);
            }
        }
    };

    /**
     * Creates a receiver; nothing happens on the broker before {@link #start()}.
     *
     * @param serviceInternalView service the receiver belongs to
     * @param configuration       the composed receiver configuration
     * @param subscriptions       topic subscriptions added to the queue on start (copied)
     * @param outcomes            settlement outcomes required beyond ACCEPTED (copied)
     * @param queue               queue to consume from
     */
    public PersistentMessageReceiverImpl(final MessagingServiceInternalView serviceInternalView,
            final TypedProperties configuration, final List<TopicSubscription> subscriptions, final List<Outcome> outcomes,
            final Queue queue) {
        // Only the queue is validated here; List.copyOf below throws NullPointerException for a
        // null list or a null element.
        Validation.nullIllegal(queue, "Queue can't be null");
        // For example, the third receiver created in the JVM is named PersistentMessageReceiver@3.
        this.instanceName = "PersistentMessageReceiver@" + instanceIdGenerator.incrementAndGet();
        this.serviceInternalView = serviceInternalView;
        this.configuration = configuration;
        this.subscriptions = List.copyOf(subscriptions);
        this.outcomes = List.copyOf(outcomes);
        this.queue = queue;
        // The code treats null as no listener, and onStart then requests no active-flow
        // indication.
        this.stateChangeListener = (ReceiverStateChangeListener) configuration.getObjectProperty(
                ReceiverActivationPassivationConfigurationProvider.STATE_CHANGE_LISTENER_KEY);
        // low stops the flow when the buffer fills, and normal restarts it once drained. Both
        // require isRunning, which is false during the grace period, so a flow that onTerminate
        // stopped is never restarted.
        this.buffer = ReceiverBuffers.createCapacityAwareBuffer(configuration, new ReceiverBuffers.CapacityChangeListener() {
            @Override
            public void low() {
                final FlowReceiver f = flow;
                if (f != null && isRunning()) {
                    f.stop();
                }
            }

            @Override
            public void normal() {
                final FlowReceiver f = flow;
                if (f != null && isRunning()) {
                    try {
                        f.start();
                    } catch (JCSMPException e) {
                        // A failed restart is only logged, so the flow stays stopped until a later
                        // normal callback succeeds.
                        logger.warn(instanceName + " could not restart its flow", e);
                    }
                }
            }
        });
        // Interruption ends the receiver at once (grace 0) and passes an event, so the termination
        // listener is told.
        this.serviceInterruptionListener = e -> {
            if (logger.isWarnEnabled()) {
                logger.warn("Shutting down " + instanceName + " due to service interruption");
            }
            onTerminate(0, new TerminationEventImpl(e.getTimestamp(), e.getMessage(), e.getCause()));
        };
        this.closedSessionListener = e -> {
            if (logger.isInfoEnabled()) {
                logger.info("Shutting down " + instanceName + " due to service closure");
            }
            onTerminate(0, new TerminationEventImpl(e.getTimestamp(), e.getMessage(), e.getCause()));
        };
    }

    @Override
    public PersistentMessageReceiver start() throws PubSubPlusClientException {
        // Checked before the state, so even a terminated receiver reports the connection problem
        // when the service is disconnected.
        if (!serviceInternalView.isConnected()) {
            throw new IllegalStateException("Receiver can't be started before it is connected to a messaging service");
        }
        // Only the first call binds the flow; later calls on a running receiver just return this,
        // and calls on a terminated one throw.
        if (stateHolder.compareAndSet(STATE_NOT_STARTED, STATE_STARTED)) {
            try {
                onStart();
            } catch (Exception e) {
                logger.error(instanceName + " failed to start and is terminating", e);
                // Closes any flow already created and removes the session listeners. The state
                // ends TERMINATED, so the receiver can't be restarted, and a null event means no
                // termination notification.
                onTerminate(0, null);
                throw PubSubPlusClientException.of(e);
            }
        } else if (isTerminated()) {
            throw new IllegalStateException("Message receiver is already terminated");
        }
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> startAsync() throws PubSubPlusClientException {
        // start runs on the common pool, so its exceptions reach the caller only as a failed
        // future wrapped in CompletionException.
        return CompletableFuture.supplyAsync(() -> (T) start());
    }

    @Override
    public <T> void startAsync(final CompletionListener<T> listener) throws PubSubPlusClientException, IllegalStateException {
        Validation.nullIllegal(listener, "Start listener can't be null");
        // unwrap hands the listener the exception start threw rather than the CompletionException
        // around it.
        this.<T>startAsync().whenComplete((receiver, throwable) -> listener.onCompletion(receiver, unwrap(throwable)));
    }

    @Override
    public void terminate(final long gracePeriod) throws PubSubPlusClientException {
        // Negative periods are rejected; zero closes the flow without waiting for the buffer to
        // drain.
        Validation.smallerThanNumbersIllegal(0L, gracePeriod, "Grace period < 0");
        onTerminate(gracePeriod, null);
    }

    @Override
    public CompletableFuture<Void> terminateAsync(final long gracePeriod) {
        Validation.smallerThanNumbersIllegal(0L, gracePeriod, "Grace period < 0");
        // Validation runs on the caller's thread, so a bad grace period throws directly instead of
        // failing the future.
        return CompletableFuture.runAsync(() -> onTerminate(gracePeriod, null));
    }

    @Override
    public void terminateAsync(final CompletionListener<Void> listener, final long gracePeriod) {
        Validation.nullIllegal(listener, "Termination listener can't be null");
        terminateAsync(gracePeriod).whenComplete((nothing, throwable) -> listener.onCompletion(null, unwrap(throwable)));
    }

    @Override
    public boolean isRunning() {
        // False during the grace period, because onTerminate sets TERMINATED before it waits.
        return STATE_STARTED == stateHolder.get();
    }

    @Override
    public boolean isTerminating() {
        return terminating;
    }

    @Override
    public boolean isTerminated() {
        return STATE_TERMINATED == stateHolder.get();
    }

    @Override
    public void setTerminationNotificationListener(final LifecycleControl.TerminationNotificationListener listener) {
        terminationNotificationDispatcher.setTerminationNotificationListener(listener);
    }

    @Override
    public InboundMessage receiveMessage() throws PubSubPlusClientException {
        validateReceiving();
        // Blocks until a message or the wake-up sentinel arrives; after termination it returns
        // null.
        return take(buffer.consume());
    }

    @Override
    public InboundMessage receiveMessage(final long timeout) throws PubSubPlusClientException {
        validateReceiving();
        // A timed-out consume and the sentinel both come back from take as null.
        return take(buffer.consume(timeout, TimeUnit.MILLISECONDS));
    }

    @Override
    public void receiveAsync(final MessageHandler messageHandler) throws PubSubPlusClientException {
        // A null executor makes the dispatcher thread run the handler itself.
        dispatch(messageHandler, null);
    }

    @Override
    public void receiveAsync(final MessageHandler messageHandler, final ExecutorService executorService)
            throws PubSubPlusClientException {
        Validation.nullIllegal(executorService, "Executor service can't be null");
        dispatch(messageHandler, executorService);
    }

    @Override
    public void ack(final InboundMessage message) throws PubSubPlusClientException {
        // Acknowledges the session-layer message that the InboundMessage wraps.
        SolaceMessageUtil.getSolaceMessage(message).ackMessage();
    }

    @Override
    public void settle(final InboundMessage message, final Outcome outcome) throws PubSubPlusClientException {
        Validation.nullIllegal(outcome, "Outcome can't be null");
        // ACCEPTED is always allowed. For example, with outcomes [FAILED], settle(m, REJECTED)
        // throws here before anything reaches the broker.
        if (outcome != Outcome.ACCEPTED && !outcomes.contains(outcome)) {
            throw new IllegalArgumentException("Outcome " + outcome + " was not required when the receiver was built");
        }
        try {
            // Outcomes are mapped by constant name, so valueOf throws IllegalArgumentException for
            // a name the session-layer enum lacks.
            SolaceMessageUtil.getSolaceMessage(message).settle(XMLMessage.Outcome.valueOf(outcome.name()));
        } catch (JCSMPException e) {
            throw PubSubPlusClientException.of(e);
        }
    }

    /**
     * Provisions the queue if asked to, binds the flow to it, adds the subscriptions and starts the flow.
     */
    private void onStart() throws JCSMPException {
        final ClientSession session = serviceInternalView.getClientSession();
        // Registered first; if a later step throws, the catch in start calls onTerminate, which
        // removes them again.
        session.addServiceInterruptionListener(serviceInterruptionListener);
        session.addClientSessionStateListener(closedSessionListener);
        // A durable queue is addressed by name, and a non-durable one is created as a temporary
        // queue by the session.
        final com.solacesystems.jcsmp.Queue endpoint = queue.isDurable()
                ? JCSMPFactory.onlyInstance().createQueue(queue.getName())
                : session.createTemporaryQueue(queue.getName());
        final EndpointProperties endpointProperties = new EndpointProperties();
        endpointProperties.setAccessType(queue.isExclusivelyAccessible() ? EndpointProperties.ACCESSTYPE_EXCLUSIVE
                : EndpointProperties.ACCESSTYPE_NONEXCLUSIVE);
        // Provisioning happens only for a durable queue and only under the create-on-start
        // strategy; FLAG_IGNORE_ALREADY_EXISTS keeps an existing queue from being an error.
        if (queue.isDurable() && SolaceConstants.ReceiverConstants.PERSISTENT_RECEIVER_CREATE_ON_START_MISSING_RESOURCES
                .equals(configuration.getProperty(
                        SolaceProperties.ReceiverProperties.PERSISTENT_MISSING_RESOURCE_CREATION_STRATEGY))) {
            session.provision(endpoint, endpointProperties,
                    JCSMPSession.FLAG_IGNORE_ALREADY_EXISTS | JCSMPSession.WAIT_FOR_CONFIRM);
        }
        final ConsumerFlowProperties flowProperties = new ConsumerFlowProperties()
                .setEndpoint(endpoint)
                .setAckMode(configuration.getProperty(JCSMPProperties.MESSAGE_ACK_MODE))
                .setSelector(configuration.getProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_SELECTOR_QUERY))
                .setActiveFlowIndication(stateChangeListener != null)
                .setReplayStartLocation(replayStartLocation())
                .setTransportWindowSize(configuration.getIntegerProperty("sub_ack_window_size"));
        outcomes.forEach(o -> flowProperties.addRequiredSettlementOutcomes(XMLMessage.Outcome.valueOf(o.name())));
        // onFlowEvent handles the flow's events; the flow is assigned before subscribing, so a
        // failing subscription still leaves it for onTerminate to close.
        flow = session.createFlow(messageListener, flowProperties, endpointProperties, this::onFlowEvent);
        // Each subscription blocks until the broker confirms it, and a failure surfaces as a
        // JCSMPException in the catch of start.
        for (final TopicSubscription s : subscriptions) {
            session.addSubscription(endpoint, JCSMPFactory.onlyInstance().createTopic(s.getName()),
                    JCSMPSession.WAIT_FOR_CONFIRM);
        }
        // Starting the flow is the last step, after the endpoint, the flow and every subscription
        // are in place.
        flow.start();
    }

    /**
     * Ends the receiver once. With a grace period the flow is stopped first and the application gets that long to
     * take the buffered messages; then the flow closes, so the broker redelivers what was not acknowledged. Only a
     * termination with an event (not asked for by the application) notifies the termination listener.
     */
    private void onTerminate(final long gracePeriod, final LifecycleControl.TerminationEvent event) {
        // Set before the state swap, so a consumer that sees TERMINATED during a positive grace
        // period also sees terminating.
        terminating = gracePeriod > 0;
        // Only the first caller goes on; any later call returns here without touching the flow or
        // the buffer.
        if (stateHolder.getAndSet(STATE_TERMINATED) == STATE_TERMINATED) {
            terminating = false;
            return;
        }
        try {
            final ClientSession session = serviceInternalView.getClientSession();
            session.removeServiceInterruptionListener(serviceInterruptionListener);
            session.removeClientSessionStateListener(closedSessionListener);
            final FlowReceiver f = flow;
            // For example, terminate(5000) stops the flow and gives receiveMessage or the
            // dispatcher up to 5000 ms to drain the buffer; with a grace period of 0 the flow
            // closes at once.
            if (f != null && terminating) {
                f.stop();
                buffer.awaitEmpty(gracePeriod, TimeUnit.MILLISECONDS);
            }
            if (f != null) {
                // Closing the flow without acknowledging leaves unsettled messages for the broker
                // to deliver again.
                f.close();
            }
        } finally {
            terminating = false;
            // Whatever is still buffered counts as discarded; for example, 3 leftover messages
            // raise the metric by 3.
            final int discarded = buffer.size();
            buffer.clear();
            if (discarded > 0) {
                serviceInternalView.getApiMetricsCollector().increaseMetric(
                        Manageable.ApiMetrics.Metric.RECEIVED_MESSAGES_TERMINATION_DISCARDED, discarded);
            }
            // After clear, the sentinel is the only item. Each blocked consumer takes it, and take
            // puts it back, so every waiter and the dispatcher loop end with null.
            buffer.insert(WAKE_UP);
            // The event is null for application terminations and failed starts, so only
            // interruption and session closure notify the listener.
            if (event != null) {
                terminationNotificationDispatcher.onTermination(event);
            }
            terminationNotificationDispatcher.close();
        }
    }

    private void validateReceiving() {
        // Lets consumers keep draining during the grace period even though the state is already
        // TERMINATED.
        if (!isRunning() && !terminating) {
            throw new IllegalStateException(isTerminated() ? "Message receiver was terminated"
                    : "Message receiver not started");
        }
    }

    private InboundMessage take(final ReceiverBuffers.Receivable r) {
        // A null here means consume timed out.
        if (r == null) {
            return null;
        }
        // A receivable without a message is the wake-up sentinel; it goes back into the buffer so
        // the next waiter wakes too.
        if (r.getMessage() == null) {
            buffer.insert(r);
        }
        return r.getMessage();
    }

    /**
     * One dispatcher thread per receiver takes the messages from the buffer until the receiver terminated.
     */
    private void dispatch(final MessageHandler messageHandler, final ExecutorService executorService) {
        Validation.nullIllegal(messageHandler, "Message handler can't be null");
        // Allowed during the grace period, so a handler can still drain the buffer while
        // termination waits.
        if (isTerminated() && !terminating) {
            throw new IllegalStateException("Message receiver was terminated");
        }
        // A second call throws even after the first dispatcher has ended.
        if (!receivingAsync.compareAndSet(false, true)) {
            throw new IllegalStateException("Messages are already received asynchronously");
        }
        // For example, the daemon thread is named PersistentMessageReceiver@3-message-dispatcher;
        // its loop ends when take returns the sentinel's null.
        new ThreadFactories.NamedDaemonThreadFactory(instanceName + "-message-dispatcher").newThread(() -> {
            InboundMessage message;
            while ((message = take(buffer.consume())) != null) {
                final InboundMessage m = message;
                if (executorService == null) {
                    deliver(messageHandler, m);
                } else {
                    // With an executor, the order and concurrency of handler calls depend on that
                    // executor.
                    executorService.execute(() -> deliver(messageHandler, m));
                }
            }
        }).start();
    }

    private void deliver(final MessageHandler messageHandler, final InboundMessage message) {
        try {
            // Exceptions are logged and swallowed, so one failing message doesn't stop the
            // dispatcher; Errors are not caught.
            messageHandler.onMessage(message);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn(instanceName + ": message handler threw an exception", e);
            }
        }
    }

    private void onFlowEvent(final Object source, final FlowEventArgs event) {
        // FLOW_ACTIVE maps to ACTIVE and FLOW_INACTIVE to PASSIVE; any other event is only logged.
        final ReceiverState newState = event.getEvent() == FlowEvent.FLOW_ACTIVE ? ReceiverState.ACTIVE
                : event.getEvent() == FlowEvent.FLOW_INACTIVE ? ReceiverState.PASSIVE : null;
        if (newState == null) {
            if (logger.isInfoEnabled()) {
                logger.info(instanceName + " flow event " + event.getEvent() + ": " + event.getInfo());
            }
            return;
        }
        final ReceiverState oldState = receiverState;
        receiverState = newState;
        // oldState is null on the first report; a repeated state, such as ACTIVE twice, fires only
        // one callback.
        if (stateChangeListener != null && oldState != newState) {
            try {
                stateChangeListener.onStateChange(oldState, newState, System.currentTimeMillis());
            } catch (Exception e) {
                logger.warn(instanceName + ": receiver state change listener threw an exception", e);
            }
        }
    }

    private ReplayStartLocation replayStartLocation() {
        final String strategy = configuration.getProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_REPLAY_STRATEGY);
        // Without a strategy no replay is requested, and the flow gets a null start location.
        if (strategy == null || strategy.isEmpty()) {
            return null;
        }
        switch (strategy) {
        case SolaceConstants.ReceiverConstants.PERSISTENT_REPLAY_TIME_BASED:
            // The start time is read as a ZonedDateTime under the shown key and converted to a
            // Date.
            return JCSMPFactory.onlyInstance().createReplayStartLocationDate(Date.from(((ZonedDateTime) configuration
                    .getObjectProperty("solace.messaging.receiver.persistent.replay.timebased-start-time")).toInstant()));
        case SolaceConstants.ReceiverConstants.PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED:
            // The configured message id string is parsed into the session layer's replay start
            // location.
            return ReplicationGroupMessageIdImpl.createReplicationGroupMessageId(configuration.getProperty(
                    SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_REPLAY_STRATEGY_REPLICATION_GROUP_MESSAGE_ID));
        default:
            // Any other non-empty strategy value replays from the beginning of the log.
            return JCSMPFactory.onlyInstance().createReplayStartLocationBeginning();
        }
    }

    private static Throwable unwrap(final Throwable throwable) {
        // Failures from the async start and terminate futures arrive wrapped in
        // CompletionException; other throwables and null pass through unchanged.
        return throwable instanceof CompletionException ? throwable.getCause() : throwable;
    }
}
