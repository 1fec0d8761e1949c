/*
 * Publishes persistent messages to a broker through a JCSMP producer and reports each broker
 * acknowledgement or rejection back to the caller. Every publish call tags the message with a
 * correlation context and inserts it into a buffer. A single dispatch thread, started in onStart,
 * drains the buffer, records each key as in flight and sends the message. Broker acks and nacks
 * reach the correlating event handler, which hands them to PublisherNotificationDispatcher to
 * clear the in-flight entry, run tracing hooks, and either notify the receipt listener or wake a
 * thread blocked in publishAwaitAcknowledgement. The state holder moves from not started to
 * started to terminated, and publishing needs a successful start. Every termination path goes
 * through onTerminate, which detaches listeners and then runs a post task that drains the buffers,
 * closes the producer and stops the dispatch thread.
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
import com.jalverex.messaging.util.async.DiscardOldestConcurrentBuffer;
import com.jalverex.messaging.util.async.ExtendedCompletableFuture;
import com.jalverex.messaging.util.async.ThreadFactories;
import com.jalverex.messaging.util.async.ToggleLatch;
import com.jalverex.messaging.util.internal.BiTask;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.Task;
import com.jalverex.messaging.util.internal.TerminationEventImpl;
import com.jalverex.messaging.util.internal.TerminationNotificationDispatcher;
import com.jalverex.messaging.util.internal.TriTask;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.ClosedFacilityException;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPProducerEventHandler;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.ProducerEventArgs;
import com.solacesystems.jcsmp.ProducerFlowProperties;
import com.solacesystems.jcsmp.XMLMessageProducer;
import com.solacesystems.jcsmp.impl.JCSMPXMLMessageProducer;
import com.solacesystems.jcsmp.statistics.StatType;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * The hook methods are public and do nothing here, so a subclass can override them to observe the
 * tracing context of messages that are acked, nacked, discarded or never confirmed.
 */
@Internal
@ProviderType
public class PersistentMessagePublisherImpl implements PersistentMessagePublisher
{

	/**
	 * Stays null until onStart creates it on the starting thread. It is volatile because the
	 * dispatch thread and the termination tasks read it from other threads, and those readers
	 * check for null.
	 */
	private volatile JCSMPXMLMessageProducer producer;
	private final MessagingServiceInternalView serviceInternalView;
	private final TypedProperties publisherConfiguration;
	private final OutboundMessageBuilder messageBuilder;
	private final long id;
	private final String instanceName;
	private final MessagingService.ServiceInterruptionListener serviceInterruptionListener;
	private final ClientSession.ClientSessionStateListener closedSessionListener;
	private final JCSMPStreamingPublishCorrelatingEventHandler messageCorrelationHandler;
	private final JCSMPProducerEventHandler publisherEventHandler;
	/**
	 * Turns broker acks and nacks, along with local send failures and discards, into receipts or
	 * blocking-publish wakeups.
	 */
	private final PublisherNotificationDispatcher notificationDispatcher;
	/**
	 * Holds publishable messages between a publish call and the dispatch thread that consumes
	 * them; on termination it is closed with bufferCleaningAction so each leftover message is
	 * reported as failed.
	 */
	private final PublisherBuffers.PublisherBuffer<Topic> buffer;
	/**
	 * Keys of messages already handed to the producer but not yet acked or nacked; graceful
	 * termination waits for it to empty and counts what remains as lost.
	 */
	private final DiscardOldestConcurrentBuffer<Long> inFlightMessageIdBuffer;
	/**
	 * Maps each in-flight key to its context, so termination can still reach the message of an
	 * unconfirmed send and pass its tracing context to unAckedTraceHook.
	 */
	private final ConcurrentHashMap<Long, CorrelationContext> inFlightContexts;
	/**
	 * Source of the unique Long keys put into each correlation context.
	 */
	private final MessageCorrelationKeyProvider messageKeyProvider;
	/**
	 * Single-threaded executor that runs the dispatch loop submitted by onStart; a single thread
	 * means messages leave the buffer one at a time.
	 */
	private final ExecutorService publisherBotExecutorService;
	/**
	 * True only between the pre-termination step of terminateAsync and the end of the grace wait.
	 * While it is set, the state is already terminated, yet the dispatch loop keeps sending and
	 * broker responses still go to the dispatcher rather than the post-termination hooks.
	 */
	private volatile boolean gracefulShutdownInProgress = false;
	/**
	 * Package-visible atomic state, so concurrent start and termination paths decide their outcome
	 * with compareAndSet or getAndSet.
	 */
	final AtomicInteger stateHolder = new AtomicInteger(PersistentMessagePublisherImpl.STATE_NOT_STARTED);
	/**
	 * Post task used when termination is not graceful: session interruption, session closure, a
	 * failed start and a canceled start.
	 */
	private final Task<PersistentMessagePublisherImpl> postTerminationClearBufferSilentTask;
	/**
	 * Runs on each message still buffered when the buffer closes; it reports the message as failed
	 * and passes any tracing context to publishFailureHook.
	 */
	private final Consumer<PublisherBuffers.Publishable<Topic>> bufferCleaningAction;
	private final ManageablePublisher.PersistentPublisherInfo publisherInfo;
	private final TerminationNotificationDispatcher terminationNotificationDispatcher;
	/**
	 * Tells the readiness listener when buffer capacity frees up; it is registered on the buffer
	 * in the constructor and detached in onTerminate.
	 */
	private final PublisherCongestionNotificationDispatcher bufferCongestionNotificationDispatcher;

	//Publisher Life cycle states
	final static int STATE_NOT_STARTED = 0;
	/**
	 * The states are numbered in lifecycle order, so a check such as previousState <
	 * STATE_TERMINATED means the publisher had not terminated yet.
	 */
	final static int STATE_STARTED = 1;
	final static int STATE_TERMINATED = 2;

	/**
	 * Shared by every instance. Because incrementAndGet starts from 0, the first publisher created
	 * gets id 1.
	 */
	private static final AtomicLong instanceIdGenerator = new AtomicLong(0);

	private static final Log logger = LogFactory.getLog(PersistentMessagePublisherImpl.class);

	/**
	 * Create new persistent publisher and configure it
	 *
	 * @param serviceInternalView internal view of messaging service facade
	 * @param publisherConfiguration persistent publisher configuration properties
	 * @param messageBuilder outbound message OutboundMessageBuilder to be used by publisher
	 */
	public PersistentMessagePublisherImpl(final MessagingServiceInternalView serviceInternalView,
										  final TypedProperties publisherConfiguration,
										  final OutboundMessageBuilder messageBuilder)
	{
		// For example, the third publisher created gets id 3 and the instance name
		// "PersistentMessagePublisher@3", which appears in every log line.
		this.id = instanceIdGenerator.incrementAndGet();
		this.instanceName = "PersistentMessagePublisher@" + this.id;
		this.publisherInfo = new PersistentPublisherInfoImpl();
		// The thread factory receives the instance name plus "-message-dispatcher", for example
		// "PersistentMessagePublisher@3-message-dispatcher", so the dispatch thread can be
		// identified in thread dumps.
		this.publisherBotExecutorService = Executors.newSingleThreadExecutor(new ThreadFactories.NamedDaemonThreadFactory(this.instanceName
				+ "-message-dispatcher"));
		this.serviceInternalView = serviceInternalView;
		this.publisherConfiguration = publisherConfiguration;
		// The buffer is created from the same configuration and feeds the API metrics collector,
		// including the discard metric raised on termination.
		this.buffer = PublisherBuffers.createBuffer(this.publisherConfiguration, this.serviceInternalView.getApiMetricsCollector());
		this.inFlightMessageIdBuffer = createInFlightMessageIdBuffer(this.publisherConfiguration);
		this.inFlightContexts = new ConcurrentHashMap<>();
		// The builder is adjusted for persistent publishing before any publish call builds a
		// message with it.
		this.messageBuilder = configureMessageBuilder(messageBuilder);
		this.messageKeyProvider = new MessageCorrelationKeyProvider();
		this.terminationNotificationDispatcher = new TerminationNotificationDispatcher();

		// Registered with the client session in onStart. On a service interruption it terminates
		// the publisher without a grace period.
		this.serviceInterruptionListener = new MessagingService.ServiceInterruptionListener()
		{
			@Override
			public void onServiceInterrupted(final MessagingService.ServiceEvent serviceEvent)
			{
				if (logger.isWarnEnabled())
					logger.warn("Shutting down publisher due to Service interruption");
				// getAndSet lets only the first termination path that sees a non-terminated state
				// dispatch the event and run cleanup; any later path reads TERMINATED and does
				// nothing.
				final int previousState = stateHolder.getAndSet(PersistentMessagePublisherImpl.STATE_TERMINATED);
				if (previousState < PersistentMessagePublisherImpl.STATE_TERMINATED)
				{
					terminationNotificationDispatcher.onTermination(new TerminationEventImpl(serviceEvent.getTimestamp(), serviceEvent.getMessage(),
							serviceEvent.getCause()));
					// No pre task is needed because the state has already been set above; the
					// silent task discards buffered messages and closes the producer.
					onTerminate(null, postTerminationClearBufferSilentTask);
				}
			}
		};
		// Same single-shot pattern as the interruption listener, but triggered by a change in the
		// client session state.
		this.closedSessionListener = new ClientSession.ClientSessionStateListener()
		{
			@Override
			public void onClientSessionStateChange(final ClientSession.ClientSessionStateChangeEvent stateChange)
			{
				if (logger.isWarnEnabled())
					logger.warn("Shutting down publisher due to service closure");
				final int previousState = stateHolder.getAndSet(PersistentMessagePublisherImpl.STATE_TERMINATED);
				if (previousState < PersistentMessagePublisherImpl.STATE_TERMINATED)
				{
					terminationNotificationDispatcher.onTermination(new TerminationEventImpl(stateChange.getTimestamp(), stateChange.getMessage(),
							stateChange.getCause()));
					onTerminate(null, postTerminationClearBufferSilentTask);
				}
			}
		};
		this.notificationDispatcher = new PublisherNotificationDispatcher();
		// JCSMP passes back the correlation key that was injected into each message; here that key
		// is the CorrelationContext, so the Ex callbacks receive the full context object.
		this.messageCorrelationHandler = new JCSMPStreamingPublishCorrelatingEventHandler()
		{
			@Override
			public void handleError(final String messageId, final JCSMPException originalEx, final long timestamp)
			{
			}

			@Override
			public void responseReceived(final String messageId)
			{
			}

			@Override
			public void responseReceivedEx(final Object key)
			{
				// An ack that arrives after termination outside a grace period has no receipt
				// listener path left, so it only reaches the tracing hooks. During a grace period
				// it is still dispatched normally.
				if (!isRunning() && !gracefulShutdownInProgress)
				{
					if (logger.isWarnEnabled())
						logger.warn(instanceName + " received 'ack' message response from a broker after termination");
					handlePostTerminationCallback(key, null);
				}
				else
					notificationDispatcher.onDeliveryConfirmation(key);
			}

			@Override
			public void handleErrorEx(final Object key, final JCSMPException originalEx, final long timestamp)
			{
				// The nack counterpart; the exception message is forwarded so
				// nackAfterTerminationHook can be told apart from the ack case.
				if (!isRunning() && !gracefulShutdownInProgress)
				{
					if (logger.isWarnEnabled())
						logger.warn(instanceName + " received 'nack' message response from a broker after termination", originalEx);
					handlePostTerminationCallback(key, originalEx.getMessage());
				}
				else
					notificationDispatcher.onException(key, originalEx, timestamp);
			}
		};
		// Producer-level events are received here and ignored.
		this.publisherEventHandler = new JCSMPProducerEventHandler()
		{
			@Override
			public void handleEvent(final ProducerEventArgs producerEventArgs)
			{
			}
		};
		// The failure goes through onException, so a blocking publisher waiting on a
		// BlockingCorrelationContext is released with an IllegalStateException, and an async one
		// gets a failed receipt.
		this.bufferCleaningAction = publishableMessage ->
		{
			final OutboundMessage m = publishableMessage.getMessage();
			notificationDispatcher.onException(m.getCorrelationKey(), new IllegalStateException("Message publisher is already terminated"),
					Instant.now().toEpochMilli());
			// The cast assumes every buffered message implements MessageTracingSupport; a null
			// context means the message is not traced, so the hook is skipped.
			Object context = ((MessageTracingSupport) m).getContext();
			if (context != null) {
				publishFailureHook(context, "Buffer discarded on termination");
			}
		};
		// The publisher argument is always this instance, because every onTerminate overload
		// passes itself to the post task.
		this.postTerminationClearBufferSilentTask = publisher ->
		{
			final long lostMessages;
			// The count is taken before closing, since closing empties the buffer. For example, 3
			// queued plus 2 in flight adds 5 to the discard metric.
			lostMessages = publisher.buffer.size() + publisher.inFlightMessageIdBuffer.size();
			try
			{
				publisher.buffer.close(bufferCleaningAction);
			}
			catch (PubSubPlusClientException.RequestInterruptedException e)
			{
				if (logger.isWarnEnabled())
					logger.warn("Non-graceful termination of " + publisher.instanceName + " was interrupted");
			}
			publisher.inFlightMessageIdBuffer.clear();
			publisher.serviceInternalView.getApiMetricsCollector().increaseMetric(
					Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, lostMessages);

			// The dispatch thread is stopped before the producer closes; shutdown lets a task that
			// is already running finish, and that loop exits once the state is terminated.
			if (!this.publisherBotExecutorService.isShutdown())
				this.publisherBotExecutorService.shutdown();
			try
			{
				// The producer is null if termination happens before onStart created it, and it
				// may already be closed, so both cases are checked.
				if (this.producer != null && !this.producer.isClosed())
					this.producer.close();
			}
			catch (final Exception ex)
			{
				logger.warn("Problem with closing underlying IO after termination of " + this.instanceName, ex);
			}
		};

		// The 1 passed with the monitor is undone in onTerminate by passing null and -1.
		this.bufferCongestionNotificationDispatcher = new PublisherCongestionNotificationDispatcher(this);
		this.buffer.setBufferCongestionMonitor(bufferCongestionNotificationDispatcher, 1);
	}

	/**
	 * A null errorMessage marks an ack and a non-null one marks a nack. Keys that are not
	 * CorrelationContext, and contexts already cleared, are ignored.
	 */
	private void handlePostTerminationCallback(final Object key, final String errorMessage)
	{
		// broker response arrived after termination: only notify the tracing hooks
		if (key instanceof CorrelationContext)
		{
			final CorrelationContext ctx = (CorrelationContext) key;

			if (ctx.getLinkedMessage() != null)
			{

				Object context = ((MessageTracingSupport) ctx.getLinkedMessage()).getContext();
				if (context != null) {
					if (errorMessage != null) {
						nackAfterTerminationHook(context, errorMessage);
					} else {
						ackAfterTerminationHook(context);
					}
				}
			}
		}
	}

	/**
	 * Called with a message's tracing context when an async send is nacked, fails locally, or is
	 * discarded from the buffer at termination.
	 */
	public void publishFailureHook(Object context, String errorMessage) {

	}
	/**
	 * Called on each async ack with the message's tracing context, which is not null-checked on
	 * that path and may be null.
	 */
	public void ackTraceHook(Object context) {

	}

	/**
	 * Called at termination for each traced message that was sent but never acked or nacked.
	 */
	public void unAckedTraceHook(Object context) {

	}

	/**
	 * Called when an ack for a traced message arrives after termination outside a grace period.
	 */
	public void ackAfterTerminationHook(Object context) {

	}

	/**
	 * Called when a nack for a traced message arrives after termination outside a grace period,
	 * together with the broker's error text.
	 */
	public void nackAfterTerminationHook(Object context, String errorMessage) {

	}

	/**
	 * Only STARTED counts as running. During a graceful shutdown the state is already TERMINATED,
	 * so this returns false even while the dispatch thread is still sending.
	 */
	@Override
	public boolean isRunning()
	{
		return PersistentMessagePublisherImpl.STATE_STARTED == this.stateHolder.get();
	}

	@Override
	public boolean isTerminated()
	{
		return PersistentMessagePublisherImpl.STATE_TERMINATED == this.stateHolder.get();
	}

	/**
	 * True only while terminateAsync is waiting out its grace period.
	 */
	@Override
	public boolean isTerminating() {
		return gracefulShutdownInProgress;
	}

	@Override
	public void setTerminationNotificationListener(LifecycleControl.TerminationNotificationListener terminationNotificationListener)
	{
		terminationNotificationDispatcher.setTerminationNotificationListener(terminationNotificationListener);
	}

	/**
	 * The listener is stored in a volatile field and read for each async receipt, so it can be
	 * swapped at any time.
	 */
	@Override
	public void setMessagePublishReceiptListener(final MessagePublishReceiptListener messagePublishReceiptListener)
	{
		this.notificationDispatcher.setMessageDeliveryListener(messagePublishReceiptListener);
	}

	@Override
	public void publish(final byte[] message, final Topic topic)
			throws PubSubPlusClientException, IllegalStateException, IllegalArgumentException, PubSubPlusClientException.PublisherOverflowException
	{
		this.publish(message, topic, null);
	}

	/**
	 * The message is built by this publisher's own builder, so it is queued without the copy and
	 * delivery-mode step that user-supplied messages go through.
	 */
	@Override
	public void publish(final byte[] message, final Topic topic, final Object userContext)
			throws PubSubPlusClientException, IllegalStateException, IllegalArgumentException, PubSubPlusClientException.PublisherOverflowException
	{
		this.validatePublisher();
		Validation.nullIllegal(message, "Message array can't be null");
		Validation.nullIllegal(topic, "Message destination can't be null");
		final OutboundMessage outboundMessage = this.messageBuilder.build(message);
		this.publishInternalMessage(outboundMessage, topic, null, userContext);
	}

	@Override
	public void publish(final String message, final Topic topic) throws PubSubPlusClientException, IllegalStateException,
			IllegalArgumentException, PubSubPlusClientException.PublisherOverflowException
	{
		this.publish(message, topic, null);
	}

	@Override
	public void publish(final String message, final Topic topic, final Object userContext)
			throws PubSubPlusClientException, IllegalStateException, IllegalArgumentException, PubSubPlusClientException.PublisherOverflowException
	{
		this.validatePublisher();
		Validation.nullIllegal(message, "Message string can't be null");
		Validation.nullIllegal(topic, "Message destination can't be null");
		final OutboundMessage outboundMessage = this.messageBuilder.build(message);
		this.publishInternalMessage(outboundMessage, topic, null, userContext);
	}

	/**
	 * The four-argument overload validates and copies the message.
	 */
	@Override
	public void publish(final OutboundMessage message, final Topic destination)
			throws PubSubPlusClientException, IllegalStateException, IllegalArgumentException, PubSubPlusClientException.PublisherOverflowException
	{
		this.publish(message, destination, null, null);
	}

	@Override
	public void publish(final OutboundMessage message, final Topic destination, final Object userContext)
			throws PubSubPlusClientException, IllegalStateException, IllegalArgumentException, PubSubPlusClientException.PublisherOverflowException
	{
		this.publish(message, destination, userContext, null);
	}

	/**
	 * The state check runs before the null checks, so publishing after termination throws
	 * IllegalStateException even if the arguments are also null.
	 */
	@Override
	public void publish(final OutboundMessage message, final Topic destination, final Object userContext,
						final Properties additionalMessageProperties)
			throws PubSubPlusClientException, IllegalStateException, IllegalArgumentException, PubSubPlusClientException.PublisherOverflowException
	{
		this.validatePublisher();
		Validation.nullIllegal(message, "Message can't be null");
		Validation.nullIllegal(destination, "Message destination can't be null");
		this.publishExternalMessage(message, destination, additionalMessageProperties, userContext);
	}

	/**
	 * Delegates with no extra properties.
	 */
	@Override
	public void publishAwaitAcknowledgement(final OutboundMessage message, final Topic topic, final long timeout)
			throws PubSubPlusClientException.TimeoutException, PubSubPlusClientException.MessageRejectedByBrokerException,
			PubSubPlusClientException.PublisherOverflowException,
			PubSubPlusClientException.MessageDestinationDoesNotExistException,
			PubSubPlusClientException.MessageNotAcknowledgedByBrokerException, PubSubPlusClientException, InterruptedException
	{

		this.publishAwaitAcknowledgement(message, topic, timeout, null);

	}

	/**
	 * Passes ackImmediately true, so the message asks the broker for a prompt ack while the caller
	 * waits for at most timeout milliseconds.
	 */
	@Override
	public void publishAwaitAcknowledgement(final OutboundMessage message, final Topic topic, final long timeout,
											final Properties additionalMessageProperties)
			throws PubSubPlusClientException.TimeoutException, PubSubPlusClientException.MessageRejectedByBrokerException,
			PubSubPlusClientException.PublisherOverflowException,
			PubSubPlusClientException.MessageDestinationDoesNotExistException,
			PubSubPlusClientException.MessageNotAcknowledgedByBrokerException, PubSubPlusClientException, InterruptedException
	{
		this.validatePublisher();
		Validation.nullIllegal(message, "Message can't be null");
		Validation.nullIllegal(topic, "Message destination can't be null");
		this.publishBlockingExternalMessage(message, topic, additionalMessageProperties, timeout, true);
	}

	/**
	 * Start runs synchronously on the calling thread; the returned future is already completed or
	 * failed, except when another thread is starting at the same time.
	 */
	@Override
	public <PersistentMessagePublisher> CompletableFuture<PersistentMessagePublisher> startAsync() throws PubSubPlusClientException
	{
		// Starting needs a connected service, and a terminated publisher can't be restarted; both
		// cases throw instead of returning a failed future.
		if (!this.serviceInternalView.isConnected())
			throw new IllegalStateException("Publisher can't be started before it is connected to a messaging service");
		int state = this.stateHolder.get();
		if (state == PersistentMessagePublisherImpl.STATE_TERMINATED)
			throw new IllegalStateException("Message publisher is already terminated");
		ExtendedCompletableFuture<PersistentMessagePublisher> onStart;
		boolean terminated;
		boolean started;
		// Each pass creates a new future. Only one caller's compareAndSet from NOT_STARTED to
		// STARTED succeeds. Other callers loop until they see STARTED and return a completed
		// future, or see TERMINATED and return a failed one.
		do
		{
			onStart = new ExtendedCompletableFuture<>();
			terminated = PersistentMessagePublisherImpl.STATE_TERMINATED == stateHolder.get();
			if (terminated)
			{
				return ExtendedCompletableFuture
						.failedFuture(new IllegalStateException("Publisher is already terminated"));
			}
			final boolean starting = this.stateHolder.compareAndSet(PersistentMessagePublisherImpl.STATE_NOT_STARTED,
					PersistentMessagePublisherImpl.STATE_STARTED);
			if (starting)
			{
				if (logger.isDebugEnabled())
					logger.debug(this.instanceName + " is being started");

				try
				{
					// onStart registers the listeners, creates the producer and launches the
					// dispatch thread; if any step throws, the publisher is torn down and the
					// future fails.
					this.onStart();
					onStart.complete((PersistentMessagePublisher) this);
					if (logger.isDebugEnabled())
						logger.debug(this.instanceName + " is started");
				}
				catch (final Exception e)
				{
					logger.error(this.instanceName + " failed to start and is terminating", e);
					onTerminate(null, this.postTerminationClearBufferSilentTask);
					onStart.completeExceptionally(
							new IllegalStateException("Publisher is already closed due to internal error"));
				}
				// If the caller cancels the returned future, the cancellation callback terminates
				// the publisher with the silent cleanup.
				return ExtendedCompletableFuture.onCancellation(onStart, (service, throwable) ->
				{
					this.stateHolder.set(PersistentMessagePublisherImpl.STATE_TERMINATED);
					onTerminate(null, this.postTerminationClearBufferSilentTask);
					if (logger.isDebugEnabled())
						logger.debug(this.instanceName + " async start was canceled");
				});
			}
			// check if gracefully starting in parallel
			started = PersistentMessagePublisherImpl.STATE_STARTED == this.stateHolder.get();
		}
		while (!started);
		// Reached only when another caller won the start race and the state is STARTED.
		onStart.complete((PersistentMessagePublisher) this);
		return onStart;
	}

	/**
	 * Splits one grace period between two waits. For a 1000 ms grace period, if the buffer drains
	 * in 300 ms, about 700 ms remain for in-flight acks. If the buffer wait uses up the whole
	 * period, in-flight acks are not waited for. Messages still pending at the end are counted in
	 * lostMessages.
	 */
	private final static TriTask<PersistentMessagePublisherImpl, Long, AtomicInteger> postTerminationTerminateAsyncTask = (publisher, gracePeriod, lostMessages) ->
	{
		final long deadlineNano = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(gracePeriod);

		boolean publisherBufferEmpty;
		try
		{
			// The dispatch thread keeps draining during this wait, because
			// gracefulShutdownInProgress keeps its loop alive.
			publisherBufferEmpty = publisher.buffer.awaitEmpty(gracePeriod, TimeUnit.MILLISECONDS);
			// The remaining time is measured against the deadline set before the first wait, so
			// both waits together stay within the grace period.
			long remainingGracePeriodNano = deadlineNano - System.nanoTime();
			if (remainingGracePeriodNano <= 0)
			{
				publisher.gracefulShutdownInProgress = false;
				if (!publisherBufferEmpty || !publisher.inFlightMessageIdBuffer.isEmpty())
				{
					if (logger.isWarnEnabled())
						logger.warn(publisher.instanceName
								+ " gracefully terminated before all buffered messages were processed, not sufficient grace period of " + gracePeriod);
					// Lost count: buffered plus in-flight at the moment the grace period ran out.
					lostMessages.set(publisher.buffer.size() + publisher.inFlightMessageIdBuffer.size());
				}
			}
			else
			{
				// Waits for broker responses to the messages already sent; handlers remove keys
				// from this buffer as acks and nacks arrive.
				boolean inFlightMessageIdBufferEmpty = publisher.inFlightMessageIdBuffer.awaitEmpty(remainingGracePeriodNano, TimeUnit.NANOSECONDS);
				publisher.gracefulShutdownInProgress = false;
				if (!publisherBufferEmpty || !inFlightMessageIdBufferEmpty)
				{
					if (logger.isWarnEnabled())
						logger.warn(publisher.instanceName
								+ " gracefully terminated before all all broker acks/nacks were received, not sufficient grace period of " + gracePeriod);
					lostMessages.set(publisher.buffer.size() + publisher.inFlightMessageIdBuffer.size());
				}
			}
		}
		catch (final PubSubPlusClientException.RequestInterruptedException e)
		{
			if (logger.isWarnEnabled())
				logger.warn("Graceful termination of " + publisher.instanceName + " was interrupted");
		}
		finally
		{
			// The flag is cleared on every path, including interruption, so the dispatch loop
			// stops and late responses go to the post-termination hooks.
			publisher.gracefulShutdownInProgress = false;
			// Anything still buffered is reported as failed through bufferCleaningAction, and the
			// in-flight ids are dropped.
			publisher.emptyBuffer(publisher.buffer, publisher.inFlightMessageIdBuffer);
			try
			{
				if (publisher.producer != null)
					publisher.producer.close();
			}
			catch (final Exception e)
			{
				logger.warn("Problem with closing underlying IO after termination of " + publisher.instanceName, e);
			}
			// Contexts left in the map never got an ack or nack, so each traced one is reported as
			// unacknowledged. A context cleared by a timed-out blocking publish has no message.
			for (CorrelationContext ctx : publisher.inFlightContexts.values()) {
				final OutboundMessage message = ctx.getLinkedMessage();
				Object context = message == null ? null : ((MessageTracingSupport) message).getContext();
				if (context != null) {
					publisher.unAckedTraceHook(context);
				}
			}
			// Cleared after reporting, so each unconfirmed context reaches unAckedTraceHook at
			// most once per termination.
			publisher.inFlightContexts.clear();
			// Shuts down the dispatch executor unless it is already shut down.
			if (!publisher.publisherBotExecutorService.isShutdown())
				try
				{
					publisher.publisherBotExecutorService.shutdown();
				}
				catch (final Exception e)
				{
					logger.warn("Problem with shutdown of executor service after termination of " + publisher.instanceName, e);
				}
		}
	};

	/**
	 * The grace wait runs on the calling thread inside onTerminate, so the returned future is
	 * already completed when this method returns.
	 */
	@Override
	public CompletableFuture<Void> terminateAsync(final long gracePeriod) throws PubSubPlusClientException, IllegalStateException
	{
		// The grace period must be at least 1 ms; terminate(0) reaches terminateNow instead.
		Validation.smallerThanNumbersIllegal(1L, gracePeriod, "Grace period < 1");

		// Setting the state before the flag, and both before onTerminate's own steps, makes
		// validatePublisher reject new publishes while the dispatch loop keeps draining.
		Task<PersistentMessagePublisherImpl> preTerminationTask = publisher ->
		{
			publisher.stateHolder.set(PersistentMessagePublisherImpl.STATE_TERMINATED);
			publisher.gracefulShutdownInProgress = true;
		};

		// Filled in by the post task; it stays 0 when everything was delivered within the grace
		// period.
		final AtomicInteger lostMessages = new AtomicInteger(0);

		if (logger.isDebugEnabled())
			logger.debug(this.instanceName + " is being terminated");
		onTerminate(preTerminationTask, postTerminationTerminateAsyncTask, gracePeriod, lostMessages);

		final ExtendedCompletableFuture<Void> term = new ExtendedCompletableFuture<>();
		// For example, 4 lost messages raise the discard metric by 4 and fail the future with
		// IncompleteMessageDeliveryException carrying the count 4.
		int lostMessageCount = lostMessages.get();
		if (lostMessageCount > 0)
		{
			this.serviceInternalView.getApiMetricsCollector().increaseMetric(
					Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, lostMessageCount);
			term.completeExceptionally(new PubSubPlusClientException.IncompleteMessageDeliveryException(
					String.format("Delivery of %d messages could not be completed due to expiration of a grace period", lostMessageCount), lostMessageCount));
		}
		else
			term.complete(null);

		if (logger.isDebugEnabled())
			logger.debug(this.instanceName + " is terminated");
		return term;
	}

	/**
	 * The listener receives the throwable's cause rather than the throwable itself, and any
	 * exception it throws is logged, not propagated.
	 */
	@Override
	public void terminateAsync(final CompletionListener<Void> terminationListener, final long gracePeriod)
			throws PubSubPlusClientException, IllegalStateException
	{
		Validation.nullIllegal(terminationListener, "Termination listener can't be null");
		final CompletableFuture<Void> onceDisconnected = this.terminateAsync(gracePeriod);
		onceDisconnected.whenComplete((nothing, throwable) ->
		{
			try
			{
				terminationListener.onCompletion(null, (throwable == null ? null : throwable.getCause()));
			}
			catch (final Exception e)
			{
				if (logger.isWarnEnabled())
					logger.warn("Application code throw an unhandled exception by processing async termination completion notification",
							e);
			}
		});
	}

	/**
	 * Mirrors the listener form of terminateAsync: it wraps the future from startAsync and passes
	 * the throwable's cause to the listener.
	 */
	@Override
	public <PersistentMessagePublisher> void startAsync(final CompletionListener<PersistentMessagePublisher> startListener)
			throws PubSubPlusClientException, IllegalStateException
	{
		Validation.nullIllegal(startListener, "Start listener can't be null");
		final CompletableFuture<PersistentMessagePublisher> onceConnected = this.startAsync();
		onceConnected.whenComplete((publisher, throwable) ->
		{
			try
			{
				startListener.onCompletion(publisher, throwable == null ? null : throwable.getCause());
			}
			catch (final Exception e)
			{
				if (logger.isWarnEnabled())
					logger.warn("Application code throw an unhandled exception by processing async start completion notification",
							e);
			}
		});
	}

	@Override
	public ManageablePublisher.PersistentPublisherInfo publisherInfo() {
		return this.publisherInfo;
	}

	/**
	 * Start this publisher, blocking until the start completes.
	 *
	 * @return Non-null implementation of a {@link PersistentMessagePublisher} interface, which is also a {@link ManageablePublisher}
	 * @throws IllegalStateException                                    if this publisher is already terminated.
	 * @throws PubSubPlusClientException.RequestInterruptedException if calling current thread was interrupted
	 * @throws PubSubPlusClientException                             for all other possible errors (connectivity, authentication,
	 *                                                              authorization, internal error, etc)
	 */
	@Override
	public PersistentMessagePublisher start()
	{
		//we don't want to create blocking communication on already started publisher
		final int state = this.stateHolder.get();
		// Skips the future machinery when the publisher is already started, so repeated start
		// calls are cheap.
		if (PersistentMessagePublisherImpl.STATE_STARTED == state)
		{
			return this;
		}
		try
		{
			// startAsync can also throw IllegalStateException directly, before any future exists,
			// when the service is not connected or the publisher has terminated.
			this.startAsync().get();
		}
		catch (final ExecutionException e)
		{
			// The cause is rethrown as is when it is already a client or state exception; any
			// other cause is wrapped in PubSubPlusClientException.
			final Throwable t = e.getCause();
			if (t != null)
			{
				if (t instanceof PubSubPlusClientException)
					throw (PubSubPlusClientException) t;
				if (t instanceof IllegalStateException)
					throw (IllegalStateException) t;
				else
					throw new PubSubPlusClientException(t);
			}
			else if (logger.isErrorEnabled())
				logger.error(this.instanceName + " failed to start");
		}
		catch (final InterruptedException e)
		{
			// The interrupt flag is restored before the interruption is reported as
			// RequestInterruptedException.
			Thread.currentThread().interrupt();
			throw new PubSubPlusClientException.RequestInterruptedException("Publisher start was canceled", e);
		}
		catch (final CancellationException e)
		{
			throw new PubSubPlusClientException.RequestInterruptedException("Publisher start was canceled", e);
		}
		return this;
	}

	/**
	 * A grace period of 0 means immediate termination. Negative values pass on to terminateAsync,
	 * which rejects anything below 1.
	 */
	@Override
	public void terminate(final long gracePeriod) throws PubSubPlusClientException
	{
		if (gracePeriod == 0)
		{
			this.terminateNow();
			return;
		}
		try
		{
			// Blocks only for the future's completion; the grace wait itself already ran inside
			// terminateAsync.
			this.terminateAsync(gracePeriod).get();
		}
		catch (final ExecutionException e)
		{
			final Throwable t = e.getCause();
			if (t != null)
			{
				if (t instanceof PubSubPlusClientException)
					throw (PubSubPlusClientException) t;
				if (t instanceof IllegalStateException)
					throw (IllegalStateException) t;
				else
					throw new PubSubPlusClientException(t);
			}
			else
				throw new PubSubPlusClientException(e);
		}
		catch (final InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new PubSubPlusClientException.RequestInterruptedException("Publisher termination was canceled", e);
		}
	}

	/**
	 * Post task for immediate termination; the AtomicInteger it receives carries the lost count
	 * back to terminateNow.
	 */
	private final static BiTask<PersistentMessagePublisherImpl, AtomicInteger> postTerminateNowTask;

	static
	{
		postTerminateNowTask = (publisher, lostMessages) ->
		{
			try
			{
				// Counted before emptying, because emptying clears both buffers. For example, 2
				// buffered plus 1 in flight gives 3.
				int bufferSize = publisher.buffer.size() + publisher.inFlightMessageIdBuffer.size();
				final boolean bufferEmpty = (bufferSize < 1);
				publisher.emptyBuffer(publisher.buffer, publisher.inFlightMessageIdBuffer);
				if (!bufferEmpty)
				{
					lostMessages.set(bufferSize);
					publisher.serviceInternalView.getApiMetricsCollector().increaseMetric(
							Manageable.ApiMetrics.Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED, bufferSize);
					if (logger.isWarnEnabled())
						logger.warn(publisher.instanceName
								+ " non-gracefully terminated before all buffered messages were processed.");
				}
			}
			catch (final PubSubPlusClientException.RequestInterruptedException e)
			{
				if (logger.isWarnEnabled())
				{
					logger.warn("Non-graceful termination of " + publisher.instanceName + " was interrupted");
				}
			}
			try
			{
				// A null producer means termination happened before onStart created one.
				if (publisher.producer != null)
				{
					publisher.producer.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (logger.isWarnEnabled())
					logger.warn("Problem closing underlying IO during termination of " + publisher.instanceName, ex);
			}
			// Contexts still present were never confirmed, so each traced one is reported as
			// unacknowledged. A context cleared by a timed-out blocking publish has no message.
			for (CorrelationContext ctx : publisher.inFlightContexts.values()) {
				final OutboundMessage message = ctx.getLinkedMessage();
				Object context = message == null ? null : ((MessageTracingSupport) message).getContext();
				if (context != null) {
					publisher.unAckedTraceHook(context);
				}
			}
			publisher.inFlightContexts.clear();
			if (!publisher.publisherBotExecutorService.isShutdown())
			{
				try
				{
					publisher.publisherBotExecutorService.shutdown();
				}
				catch (Exception ex)
				{
					if (logger.isWarnEnabled())
						logger.warn("Problem shutting down executor service during termination of "
								+ publisher.instanceName, ex);
				}
			}
		};
	}

	/**
	 * The lost-count check runs in finally, so after cleanup IncompleteMessageDeliveryException is
	 * thrown whenever messages were discarded, including the count.
	 */
	void terminateNow() throws PubSubPlusClientException.IncompleteMessageDeliveryException, PubSubPlusClientException, IllegalStateException
	{
		final AtomicInteger lostMessages = new AtomicInteger(0);
		try
		{
			if (logger.isDebugEnabled())
				logger.debug(this.instanceName + " is being non gracefully terminated");
			onTerminate(null, postTerminateNowTask, lostMessages);
			if (logger.isDebugEnabled())
				logger.debug(this.instanceName + " is terminated");
		}
		finally
		{
			final int lostMessageCount = lostMessages.get();
			if (lostMessageCount > 0)
				throw new PubSubPlusClientException.IncompleteMessageDeliveryException(String.format(
						"Delivery of %d messages could not be completed due to non graceful termination",
						lostMessageCount), lostMessageCount);
		}
	}

	@Override
	public boolean isReady()
	{
		// False before start, after termination, during a grace period, or when the buffer has no
		// remaining capacity.
		if (isRunning() && this.buffer.remainingCapacity() > 0 && !gracefulShutdownInProgress)
			return true;
		return false;
	}

	@Override
	public void setPublisherReadinessListener(PublisherHealthCheck.PublisherReadinessListener publisherReadinessListener)
	{
		this.bufferCongestionNotificationDispatcher.setPublisherReadinessListener(publisherReadinessListener);
	}

	@Override
	public void notifyWhenReady() {
		this.bufferCongestionNotificationDispatcher.notifyWhenReady();
	}

	/**
	 * Works on the result of OutboundMessageBuilder.deepCopy rather than the caller's object, then
	 * sets persistent delivery mode and the correlation key on that result before queueing it.
	 */
	@Internal
	void publishExternalMessage(final OutboundMessage userSuppliedMessage,
								final Topic destination, final Properties additionalMessageProperties,
								final Object userContextObject)
	{
		final OutboundMessage outboundMessage = (additionalMessageProperties != null
				&& !additionalMessageProperties.isEmpty()) ?
				OutboundMessageBuilder.deepCopy(userSuppliedMessage,
						additionalMessageProperties) :
				OutboundMessageBuilder.deepCopy(userSuppliedMessage);
		OutboundMessageBuilder.OutboundMessageBuilderImpl.injectDeliveryMode(outboundMessage,
				DeliveryMode.PERSISTENT);
		// The context holds the message and the user context, so a later receipt can return both
		// to the listener.
		final CorrelationContext messageContext = new CorrelationContext(
				this.messageKeyProvider.nextLongKey(), userContextObject, outboundMessage);
		OutboundMessageBuilder.OutboundMessageBuilderImpl.injectCorrelationKey(outboundMessage,
				messageContext);
		// Queues for the dispatch thread; the message is sent later and off the calling thread.
		this.buffer.insert(PublisherBuffers.Publishable.of(outboundMessage, destination));
	}

	/**
	 * No copy and no delivery-mode injection here, because the builder was switched to persistent
	 * publishing in configureMessageBuilder.
	 */
	@Internal
	void publishInternalMessage(final OutboundMessage apiCreatedMessage,
								final Topic destination, final Properties additionalMessageProperties,
								final Object userContextObject)
	{
		OutboundMessage outboundMessage =
				additionalMessageProperties != null && !additionalMessageProperties.isEmpty() ?
						OutboundMessageBuilder.OutboundMessageBuilderImpl
								.injectExtendedMessageProperties(apiCreatedMessage,
										additionalMessageProperties)
						: apiCreatedMessage;

		CorrelationContext messageContext = new CorrelationContext(
				this.messageKeyProvider.nextLongKey(), userContextObject,
				outboundMessage);
		OutboundMessageBuilder.OutboundMessageBuilderImpl
				.injectCorrelationKey(outboundMessage, messageContext);
		this.buffer.insert(PublisherBuffers.Publishable.of(outboundMessage, destination));
	}

	/**
	 * Same preparation as the async path, but with a BlockingCorrelationContext whose latch the
	 * ack or nack handler opens.
	 */
	@Internal
	void publishBlockingExternalMessage(final OutboundMessage userSuppliedMessage,
										final Topic destination,
										final Properties additionalMessageProperties,
										final long timeout,
										final boolean ackImmediately)
	{
		final OutboundMessage outboundMessage = (additionalMessageProperties != null
				&& !additionalMessageProperties.isEmpty()) ?
				OutboundMessageBuilder.deepCopy(userSuppliedMessage,
						additionalMessageProperties) :
				OutboundMessageBuilder.deepCopy(userSuppliedMessage);
		OutboundMessageBuilder.OutboundMessageBuilderImpl.injectDeliveryMode(outboundMessage, DeliveryMode.PERSISTENT);
		OutboundMessageBuilder.OutboundMessageBuilderImpl.injectAckImmediately(outboundMessage, ackImmediately);
		final BlockingCorrelationContext messageContext = new BlockingCorrelationContext(
				this.messageKeyProvider.nextLongKey(), null, outboundMessage);
		OutboundMessageBuilder.OutboundMessageBuilderImpl
				.injectCorrelationKey(outboundMessage, messageContext);
		// The latch is locked before the message is queued, so an ack that arrives very quickly
		// finds it already locked and its unlock releases the waiting thread.
		messageContext.locker.lock();
		this.buffer.insert(PublisherBuffers.Publishable.of(outboundMessage, destination));
		try
		{
			// Waits at most timeout milliseconds. A timeout throws even though the message may
			// already be in flight; its later ack then finds a cleared context.
			final boolean onTime = messageContext.locker.await(timeout, TimeUnit.MILLISECONDS);
			if (!onTime)
			{
				throw new PubSubPlusClientException.TimeoutException(
						String.format("Message was not acknowledged within %d milliseconds", timeout));
			}
			//rethrow exception populated by the delivery error callback
			final PubSubPlusClientException couldBeThrown = messageContext.getException();
			if (couldBeThrown != null)
				throw couldBeThrown;
		}
		catch (final InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new PubSubPlusClientException.RequestInterruptedException("Blocking publish was interrupted", e);
		}
		finally
		{
			// Always runs. It opens and drops the latch and nulls the message, which is why a
			// context left in inFlightContexts after a timeout has no linked message.
			messageContext.clear();
		}
	}

	/**
	 * The terminating check comes first, so a call made during a grace period reports the
	 * publisher as terminated rather than just not running.
	 */
	void validatePublisher()
	{
		if (this.isTerminating() || this.isTerminated())
			throw new IllegalStateException("Message publisher was terminated");
		if (!this.isRunning())//!started
			throw new IllegalStateException("Message publisher not running");
	}

	// Internal logic
	OutboundMessageBuilder configureMessageBuilder(
			final OutboundMessageBuilder messageBuilder)
	{
		if (messageBuilder instanceof OutboundMessageBuilder.OutboundMessageBuilderImpl)
		{
			final OutboundMessageBuilder.OutboundMessageBuilderImpl mBuilder = (OutboundMessageBuilder.OutboundMessageBuilderImpl) messageBuilder;
			mBuilder.forPersistentMessagePublisher();
		}
		return messageBuilder;
	}
	/**
	 * Runs on the starting thread while the state is already STARTED. The listeners are registered
	 * before the producer exists, and if producer creation throws, startAsync's cleanup removes
	 * them again through onTerminate.
	 */
	void onStart() throws PubSubPlusClientException
	{
		this.serviceInternalView.getClientSession().addServiceInterruptionListener(this.serviceInterruptionListener);
		this.serviceInternalView.getClientSession().addClientSessionStateListener(this.closedSessionListener);
		this.producer = createMessageProducer(this.messageCorrelationHandler, this.publisherEventHandler,
				this.publisherConfiguration);
		// Create thread that will pull messages from queue and nack if necessary
		this.publisherBotExecutorService.submit(() ->
		{
			//Get producer optimistically once outside of the loop
			XMLMessageProducer localProducer = this.producer;
			// The loop also runs during a graceful shutdown so buffered messages can still be
			// sent, and it stops as soon as the buffer closes.
			while ((isRunning() || gracefulShutdownInProgress) && !this.buffer.isClosed())
			{
				// Without a producer nothing can be sent, so the loop exits. The onTerminate call
				// and its error log run only when error logging is enabled.
				if (localProducer == null)
				{
					if (logger.isErrorEnabled())
					{
						final String reason = "could not create an internal service to publish messages " +
								"to a broker.";
						// set on terminated
						onTerminate(null, null);
						logger.error(this.instanceName + " " + reason);
					}
					break;
				}

				if (!localProducer.isClosed())
				{
					// consume may return null; the loop then either goes around again or, if the
					// buffer has closed, exits through the loop condition.
					final PublisherBuffers.Publishable<Topic> nextMessageTask = this.buffer.consume();
					if (nextMessageTask != null)
					{
						// The key is recorded before send so that an ack arriving immediately on
						// the callback thread finds entries to remove.
						final Object correlationObject = nextMessageTask.getMessage().getCorrelationKey();
						if (correlationObject instanceof CorrelationContext)
						{
							if (correlationObject != null)
							{
								final CorrelationContext ctx = (CorrelationContext) correlationObject;
								final Long key = ctx.getCorrelationKey();
								this.inFlightMessageIdBuffer.add(key);
								this.inFlightContexts.put(key, ctx);
							}
						}
						try
						{
							final OutboundMessage message = nextMessageTask.getMessage();
							// The message is converted to a JCSMP byte message, and the
							// correlation key injected earlier travels with it to the broker
							// callbacks.
							localProducer.send(OutboundMessageBuilder.OutboundMessageBuilderImpl.OutboundMessageImpl.toByteMessage(message),
									nextMessageTask.getDestination());
						}
						catch (final Exception e)
						{
							// A failed send is counted as an internal discard, and its in-flight
							// entries are removed so graceful termination does not wait for an ack
							// that will never come.
							this.serviceInternalView.getClientSession().getSessionStats().incStat(StatType.MESSAGES_DISCARDED_INTERNAL);
							if (correlationObject instanceof CorrelationContext)
							{
								CorrelationContext correlationContext = (CorrelationContext)correlationObject;
								final Long key = correlationContext.getCorrelationKey();
								this.inFlightMessageIdBuffer.remove(key);
								this.inFlightContexts.remove(key);
							}
							// A closed producer during a graceful shutdown ends the loop quietly,
							// without logging or reporting the message.
							if (e instanceof ClosedFacilityException && this.gracefulShutdownInProgress)
							{
								break;
							}
							if (logger.isErrorEnabled())
								logger.error(this.instanceName + " could not publish message to a broker. " +
										"Message:" + nextMessageTask.getMessage() + ", " + "destination: " +
										nextMessageTask.getDestination(), e);
							// Re-reads the producer field so the next pass uses the current
							// producer instead of the one that failed.
							localProducer = this.producer;
							// Reports the failure like a nack: async publishers get a failed
							// receipt, and blocking publishers are woken with the mapped
							// exception.
							this.notificationDispatcher.onException(nextMessageTask.getMessage().getCorrelationKey(), e,
									Instant.now().toEpochMilli());
						}
					}
					else if (!this.buffer.isClosed())
						continue;
				}
				else if (!this.gracefulShutdownInProgress)
				{
					try
					{
						// While the producer is closed and no graceful shutdown is running, the
						// loop polls every 500 ms and re-reads the producer each time.
						Thread.sleep(500);
					}
					catch (final InterruptedException e)
					{
						//just read volatile condition and wait again
					}
					localProducer = this.producer;
				}
				else break;
			}

		});
	}

	/**
	 * Order: optional pre task, state to TERMINATED, listener removal, congestion monitor detach.
	 * The finally block closes the termination dispatcher and runs the post task even if an
	 * earlier step throws.
	 */
	void onTerminate(final Task<PersistentMessagePublisherImpl> preTerminationTask,
					 final Task<PersistentMessagePublisherImpl> postTerminationTask)
	{
		try
		{
			if (preTerminationTask != null)
				preTerminationTask.run(this);
			// Set again after the pre task, because some callers, such as the failed-start path,
			// pass no pre task.
			this.stateHolder.set(PersistentMessagePublisherImpl.STATE_TERMINATED);
			this.serviceInternalView.getClientSession()
					.removeServiceInterruptionListener(this.serviceInterruptionListener);
			this.serviceInternalView.getClientSession().removeClientSessionStateListener(this.closedSessionListener);
			// Detaching the monitor before closing its dispatcher stops readiness notifications
			// from a buffer that is about to be closed.
			this.buffer.setBufferCongestionMonitor(null, -1);
			this.bufferCongestionNotificationDispatcher.close();
			if (logger.isDebugEnabled())
				logger.debug(this.instanceName + " publisher is shutdown");
		}
		finally
		{
			// Closed before the post task runs, so no termination events are dispatched while
			// cleanup is in progress.
			this.terminationNotificationDispatcher.close();
			if (postTerminationTask != null)
				postTerminationTask.run(this);
		}
	}

	<Argument> void onTerminate(final Task<PersistentMessagePublisherImpl> preTerminationTask,
								final BiTask<PersistentMessagePublisherImpl, Argument> postTerminationTask, Argument argument)
	{
		// Same sequence as the single-task overload; the argument is forwarded to the post task,
		// which is how terminateNow receives its lost-message counter.
		try
		{
			if (preTerminationTask != null)
				preTerminationTask.run(this);
			this.stateHolder.set(PersistentMessagePublisherImpl.STATE_TERMINATED);
			this.serviceInternalView.getClientSession()
					.removeServiceInterruptionListener(this.serviceInterruptionListener);
			this.serviceInternalView.getClientSession().removeClientSessionStateListener(this.closedSessionListener);
			this.buffer.setBufferCongestionMonitor(null, -1);
			this.bufferCongestionNotificationDispatcher.close();
			if (logger.isDebugEnabled())
				logger.debug(this.instanceName + " publisher is shutdown");
		}
		finally
		{
			this.terminationNotificationDispatcher.close();
			if (postTerminationTask != null)
				postTerminationTask.run(this, argument);
		}
	}

	<Argument, SecondArgument> void onTerminate(final Task<PersistentMessagePublisherImpl> preTerminationTask,
												final TriTask<PersistentMessagePublisherImpl, Argument, SecondArgument> postTerminationTask, Argument argument, SecondArgument secondArgument)
	{
		// Same sequence with two forwarded arguments; terminateAsync passes the grace period and
		// the lost-message counter.
		try
		{
			if (preTerminationTask != null)
				preTerminationTask.run(this);
			this.stateHolder.set(PersistentMessagePublisherImpl.STATE_TERMINATED);
			this.serviceInternalView.getClientSession()
					.removeServiceInterruptionListener(this.serviceInterruptionListener);
			this.serviceInternalView.getClientSession().removeClientSessionStateListener(this.closedSessionListener);
			this.buffer.setBufferCongestionMonitor(null, -1);
			this.bufferCongestionNotificationDispatcher.close();
			if (logger.isDebugEnabled())
				logger.debug(this.instanceName + " publisher is shutdown");
		}
		finally
		{
			this.terminationNotificationDispatcher.close();
			if (postTerminationTask != null)
				postTerminationTask.run(this, argument, secondArgument);
		}
	}

	/**
	 * The configuration is not read here; the in-flight id buffer is always created with capacity
	 * 255.
	 */
	DiscardOldestConcurrentBuffer<Long> createInFlightMessageIdBuffer(
			final TypedProperties publisherConfiguration)
	{
		final int windowSize = 255;
		return new DiscardOldestConcurrentBuffer<>(windowSize);
	}

	/**
	 * Creates the session's default producer first if it has none, then a flow producer with this
	 * publisher's correlation and event handlers. Any failure is rethrown as
	 * PubSubPlusClientException.
	 */
	JCSMPXMLMessageProducer createMessageProducer(final JCSMPStreamingPublishCorrelatingEventHandler messageCorrelationHandler,
												  final JCSMPProducerEventHandler publisherEventHandler,
												  final TypedProperties publisherConfiguration)
			throws PubSubPlusClientException
	{
		//persistentPublisher: create DefaultProducer
		try
		{
			ClientSession clientSession = this.serviceInternalView.getClientSession();

			// The handler passed here ignores all callbacks, so responses to that producer have no
			// effect on this publisher.
			if (clientSession.getDefaultProducer() == null) {

				// make sure a default producer exists before the regular producer is created
				clientSession.getDirectMessageProducer(new JCSMPStreamingPublishCorrelatingEventHandler()
				{
					@Override
					public void responseReceivedEx(Object key)
					{

					}

					@Override
					public void handleErrorEx(Object key, JCSMPException cause, long timestamp)
					{

					}

					@Override
					public void handleError(String messageID, JCSMPException cause, long timestamp)
					{

					}

					@Override
					public void responseReceived(String messageID)
					{

					}
				});
			}

			//afterwards create regular producer
			return (JCSMPXMLMessageProducer) clientSession.createProducer(toFlowProperties(publisherConfiguration),
					messageCorrelationHandler, publisherEventHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new PubSubPlusClientException("Failed to create message publisher", e);
		}
	}

	/**
	 * Each setting is copied only when its key is present, so an absent key leaves the
	 * ProducerFlowProperties default. For example, with only "pub_ack_window_size"=50 set, the
	 * flow gets window size 50 and every other value stays at its default.
	 */
	ProducerFlowProperties toFlowProperties(final TypedProperties publisherConfiguration)
	{
		final ProducerFlowProperties flowProperties = new ProducerFlowProperties();

		final Integer pubAckTime;
		if (null != (pubAckTime = publisherConfiguration.getIntegerProperty("pub_ack_time")))
			flowProperties.setPubAckTime(pubAckTime);

		Boolean senderIdGenerated;
		if (null != (senderIdGenerated = publisherConfiguration
				.getBooleanProperty("generate_sender_id")))
			flowProperties.setGenerateSenderId(senderIdGenerated);
		Boolean timestampGenerated;
		if (null != (timestampGenerated = publisherConfiguration
				.getBooleanProperty("generate_send_timestamps")))
			flowProperties.setGenerateSendTimeStamp(timestampGenerated);
		Boolean seqNumberGenerated;
		if (null != (seqNumberGenerated = publisherConfiguration
				.getBooleanProperty("generate_sequence_numbers")))
			flowProperties.setGenerateSequenceNumber(seqNumberGenerated);
		Boolean expirationCalculated;
		if (null != (expirationCalculated = publisherConfiguration
				.getBooleanProperty("calculate_message_expiration")))
			flowProperties.setCalculateMessageExpiration(expirationCalculated);
		Boolean multithreaded;
		if (null != (multithreaded = publisherConfiguration.getBooleanProperty("pub_multi_thread")))
			flowProperties.setPubMultiThreaded(multithreaded);

		Integer windowSize;
		if (null != (windowSize = publisherConfiguration.getIntegerProperty("pub_ack_window_size")))
			flowProperties.setWindowSize(windowSize);

		Boolean routerAckWindowed;
		if (null != (routerAckWindowed = publisherConfiguration.getBooleanProperty("ad_pub_router_windowed_ack")))
			flowProperties.setRtrWindowedAck(routerAckWindowed);

		String ackEventMode;
		// Unlike the other keys, this one is read as a plain string and passed through unchanged.
		if (null != (ackEventMode = publisherConfiguration.getProperty("ACK_EVENT_MODE")))
			flowProperties.setAckEventMode(ackEventMode);

		return flowProperties;
	}

	/**
	 * Closing with bufferCleaningAction reports each leftover message; an interruption during
	 * close is logged, and the in-flight ids are cleared in either case.
	 */
	void emptyBuffer(final PublisherBuffers.PublisherBuffer<Topic> buffer,
					 final DiscardOldestConcurrentBuffer<Long> inFlightMessageIdBuffer)
	{
		try
		{
			buffer.close(this.bufferCleaningAction);
		}
		catch (PubSubPlusClientException.RequestInterruptedException e)
		{
			if (logger.isWarnEnabled())
				logger.warn("Non-graceful termination of " + this.instanceName + " was interrupted");
		}
		inFlightMessageIdBuffer.clear();
	}

	/**
	 * Class of unique software client session linked JCSMP configuration/properties
	 */
	@ProviderType
	static class PropertyConfiguration extends JCSMPProperties
	{
		/**
		 * Thin subclass that only forwards a defaults map to the JCSMP properties constructor.
		 */
		private static final long serialVersionUID = 7052052844320400643L;

		PropertyConfiguration(final Map<String, Object> defaults)
		{
			super(defaults);
		}

	}

	/**
	 * Provides sequential message correlation keys starting from a random offset
	 */
	@ProviderType
	static class MessageCorrelationKeyProvider implements Serializable
	{
		/**
		 * Starts at a random value from 1 to 999, and the first key is one above it. For example,
		 * a start of 42 yields keys 43, 44, 45 and so on, each unique within one publisher.
		 */
		final AtomicLong messageKeyProvider = new AtomicLong(
				ThreadLocalRandom.current().nextLong(1, 1000));

		Long nextLongKey()
		{
			return this.messageKeyProvider.incrementAndGet();
		}
	}

	/**
	 * Contains outbound message and user context if any
	 */
	@Internal
	@ProviderType
	static class CorrelationContext implements Serializable
	{

		private static final long serialVersionUID = 426395239935681793L;
		/**
		 * The only field used by equals and hashCode, so contexts match by key alone.
		 */
		private final Long correlationKey;
		/**
		 * Volatile because the fields are written on the publishing thread and read or cleared on
		 * the dispatch and broker callback threads.
		 */
		private volatile Object userContext;
		private volatile PubSubPlusClientException exception;
		private volatile OutboundMessage linkedMessage;

		CorrelationContext(final Long correlationKey,
						   final Object userContext, final OutboundMessage message)
		{
			this.correlationKey = correlationKey;
			this.userContext = userContext;
			this.linkedMessage = message;
		}

		/**
		 * @return the correlationKey
		 */
		public Long getCorrelationKey()
		{
			return this.correlationKey;
		}

		/**
		 * @return the userContext
		 */
		public Object getUserContext()
		{
			return this.userContext;
		}

		/**
		 * @return the exception
		 */
		public PubSubPlusClientException getException()
		{
			return this.exception;
		}

		/**
		 * @param ex the new exception occurred
		 */
		public void setException(final PubSubPlusClientException ex)
		{
			this.exception = ex;
		}

		public OutboundMessage getLinkedMessage() {
			return this.linkedMessage;
		}

		/**
		 * Drops the message, exception and user context after a receipt or a blocking publish, so
		 * they are not kept alive by the map or by late callbacks.
		 */
		public void clear()
		{
			this.linkedMessage = null;
			this.exception = null;
			this.userContext = null;
			this.userContext = null;
		}

		/**
		 * Needs the exact same class, so a CorrelationContext and a BlockingCorrelationContext
		 * with the same key are not equal.
		 */
		@Override
		public boolean equals(final Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			final CorrelationContext context = (CorrelationContext) o;
			return correlationKey != null ?
					correlationKey.equals(context.correlationKey) :
					context.correlationKey == null;
		}

		@Override
		public int hashCode()
		{
			return correlationKey != null ? correlationKey.hashCode() : 0;
		}
	}

	@ProviderType
	static class BlockingCorrelationContext extends CorrelationContext
	{
		private static final long serialVersionUID = -7494601208708091659L;
		/**
		 * Opened by unlock or clear to release the thread waiting in
		 * publishBlockingExternalMessage; set to null once cleared.
		 */
		private volatile ToggleLatch locker;

		BlockingCorrelationContext(final Long correlationKey,
								   final Object userContext, final OutboundMessage message)
		{
			super(correlationKey, userContext, message);
			this.locker = new ToggleLatch();
		}

		/**
		 * Arms the latch and waits for it; throws IllegalStateException if the context was already
		 * cleared.
		 */
		public boolean lock(final long waitDuration, final TimeUnit timeUnit) throws InterruptedException
		{
			if (this.locker != null)
			{
				ToggleLatch l;
				// Copied to a local so a concurrent clear that nulls the field can't cause a null
				// dereference between the check and the use.
				if ((l = this.locker) != null)
				{
					l.lock();
					return l.await(waitDuration, timeUnit);
				}
				else
					throw new IllegalStateException("Thread can't be locked after context is cleared");
			}
			else
				throw new IllegalStateException("Thread can't be locked after context is cleared");
		}

		/**
		 * Does nothing once the context has been cleared, so an ack or nack that arrives after a
		 * timeout does no harm.
		 */
		public void unlock()
		{
			if (this.locker != null)
			{
				ToggleLatch l;
				if ((l = this.locker) != null)
					l.open();
			}
		}

		/**
		 * Opens the latch before dropping it, so a thread still waiting is released rather than
		 * left blocked.
		 */
		@Override
		public void clear()
		{
			super.clear();
			this.locker.open();
			this.locker = null;
		}

		/**
		 * Adds a type check on top of the parent equality, which already requires the same class.
		 */
		@Override
		public boolean equals(final Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof BlockingCorrelationContext))
				return false;
			if (!super.equals(o))
				return false;
			return true;
		}

		@Override
		public int hashCode()
		{
			return super.hashCode();
		}
	}

	/**
	 * Exposes the outer publisher's id and instance name to management code without giving access
	 * to the publisher itself.
	 */
	@ProviderType
	private class PersistentPublisherInfoImpl implements ManageablePublisher.PersistentPublisherInfo
	{

		@Override
		public long getId()
		{
			return PersistentMessagePublisherImpl.this.id;
		}

		@Override
		public String getInstanceName()
		{
			return PersistentMessagePublisherImpl.this.instanceName;
		}

	}

	/**
	 * Routes each ack or failure to the blocking or async handler depending on the context type;
	 * every handler first removes the key from both in-flight structures.
	 */
	@Internal
	@ProviderType
	private class PublisherNotificationDispatcher
	{
		private volatile MessagePublishReceiptListener messageDeliveryListener;

		/**
		 * The blocking type is checked first because BlockingCorrelationContext is a subclass of
		 * CorrelationContext and would otherwise take the async path.
		 */
		public void onDeliveryConfirmation(final Object key)
		{
			if (key == null)
			{
				return;
			}
			if (key instanceof BlockingCorrelationContext)
			{
				this.handleSyncDeliveryConfirmation((BlockingCorrelationContext) key);
			}
			else if (key instanceof CorrelationContext)
			{
				this.handleAsyncDeliveryConfirmation((CorrelationContext) key);
			}
			else
			{
				logger.error(PersistentMessagePublisherImpl.this.instanceName
						+ "received unknown type of message correlation object with message acknowledgement: " + key);
			}
		}

		/**
		 * Returns without doing anything when either the key or the exception is null, so a
		 * failure without a context is dropped silently.
		 */
		public void onException(final Object key, final Exception ex, final long timestamp)
		{
			if (ex == null || key == null)
				return;

			final PubSubPlusClientException mappedEx = this.mapException(ex);
			if (key instanceof BlockingCorrelationContext)
			{
				this.handleSyncDeliveryError((BlockingCorrelationContext) key, mappedEx);
			}
			else if (key instanceof CorrelationContext)
			{
				this.handleAsyncDeliveryError((CorrelationContext) key, mappedEx, timestamp);
			}
			else
			{
				logger.error(PersistentMessagePublisherImpl.this.instanceName
						+ "received unknown type of message correlation object with message acknowledgement: " + key);
			}
		}

		/**
		 * The in-flight entries are removed before the listener runs, so graceful termination can
		 * finish even if the listener is slow or throws.
		 */
		void handleAsyncDeliveryConfirmation(final CorrelationContext correlationContext)
		{
			this.cleanInFlightMessageIdBuffer(correlationContext);
			PersistentMessagePublisherImpl.this.inFlightContexts.remove(correlationContext.getCorrelationKey());
			// The tracing context is passed on without a null check, so ackTraceHook may receive
			// null.
			PersistentMessagePublisherImpl.this.ackTraceHook(((MessageTracingSupport) correlationContext.getLinkedMessage()).getContext());


			final MessagePublishReceiptListener l;
			if ((l = this.messageDeliveryListener) == null)
				return;
			try
			{
				l.onPublishReceipt(
						new PublishReceipt(correlationContext.getLinkedMessage(), null, Instant.now().toEpochMilli(),
								true, correlationContext.getUserContext()));
			}
			catch (final Exception e)
			{
				logger.error("Application code throw an unhandled exception by processing of Publish Receipt notification",
						e);
			}
			finally
			{
				// Cleared after the listener call, so the receipt still sees the message and user
				// context.
				correlationContext.clear();
			}
		}

		/**
		 * Blocking publishes get no receipt; opening the latch lets publishBlockingExternalMessage
		 * return normally.
		 */
		void handleSyncDeliveryConfirmation(final BlockingCorrelationContext blockingCorrelationContext)
		{
			this.cleanInFlightMessageIdBuffer(blockingCorrelationContext);
			PersistentMessagePublisherImpl.this.inFlightContexts.remove(blockingCorrelationContext.getCorrelationKey());

			blockingCorrelationContext.unlock();
		}

		/**
		 * The receipt's success flag is false, and it carries the mapped exception and the time
		 * the failure was reported.
		 */
		void handleAsyncDeliveryError(final CorrelationContext correlationContext,
									  final PubSubPlusClientException e, final long timeStampMilliSeconds)
		{
			this.cleanInFlightMessageIdBuffer(correlationContext);
			PersistentMessagePublisherImpl.this.inFlightContexts.remove(correlationContext.getCorrelationKey());
			Object context = ((MessageTracingSupport) correlationContext.getLinkedMessage()).getContext();
			if (context != null)
			{
				PersistentMessagePublisherImpl.this.publishFailureHook(context, e.getMessage());
			}
			final MessagePublishReceiptListener l;
			if ((l = this.messageDeliveryListener) == null)
				return;
			try
			{
				l.onPublishReceipt(new PublishReceipt(correlationContext.getLinkedMessage(), e, timeStampMilliSeconds,
						false, correlationContext.getUserContext()));
			}
			catch (final Exception ex)
			{
				logger.error("Application code throw an unhandled exception by processing of Publish Receipt notification",
						ex);
			}
			finally
			{
				correlationContext.clear();
			}
		}

		/**
		 * The exception is stored before unlocking, so the woken thread reads it through the
		 * volatile field and rethrows it.
		 */
		void handleSyncDeliveryError(final BlockingCorrelationContext blockingCorrelationContext,
									 final PubSubPlusClientException e)
		{
			this.cleanInFlightMessageIdBuffer(blockingCorrelationContext);
			PersistentMessagePublisherImpl.this.inFlightContexts.remove(blockingCorrelationContext.getCorrelationKey());
			blockingCorrelationContext.setException(e);
			blockingCorrelationContext.unlock();
		}

		/**
		 * Removes by key; an ack for a key that is not present leaves the buffer unchanged.
		 */
		void cleanInFlightMessageIdBuffer(final CorrelationContext correlationContext)
		{
			final Long correlationKey = correlationContext.getCorrelationKey();
			PersistentMessagePublisherImpl.this.inFlightMessageIdBuffer.remove(correlationKey);
		}

		void setMessageDeliveryListener(final MessagePublishReceiptListener messageDeliveryListener)
		{
			this.messageDeliveryListener = messageDeliveryListener;
		}

		/**
		 * Client exceptions pass through unchanged; any other exception, such as a JCSMPException,
		 * is wrapped with the original kept as its cause.
		 */
		PubSubPlusClientException mapException(final Exception e)
		{
			if (e instanceof PubSubPlusClientException)
				return (PubSubPlusClientException) e;
			return new PubSubPlusClientException(e);
		}
	}
}
