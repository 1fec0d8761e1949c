/*
 * Exercises persistent receivers on queues of the broker that TestBroker starts for each test:
 * order and redelivery, acknowledgement and settlement outcomes, selectors, missing queues,
 * replay, exclusive-queue standby and termination. Before each test one connected service and one
 * started persistent publisher are set up. Messages mostly go through the publish helper, which
 * waits for the broker's acknowledgement, so a message is on the queue before the next read.
 */
package com.jalverex.messaging.receiver;

import static com.jalverex.messaging.TestBroker.WAIT;
import static com.jalverex.messaging.TestBroker.properties;
import static com.jalverex.messaging.TestBroker.until;
import static com.jalverex.messaging.config.MissingResourcesCreationConfiguration.MissingResourcesCreationStrategy.CREATE_ON_START;
import static com.jalverex.messaging.config.MissingResourcesCreationConfiguration.MissingResourcesCreationStrategy.DO_NOT_CREATE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PersistentMessageReceiverBuilder;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.TestBroker;
import com.jalverex.messaging.config.MessageAcknowledgementConfiguration.Outcome;
import com.jalverex.messaging.config.ReplayStrategy;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.publisher.DirectMessagePublisher;
import com.jalverex.messaging.publisher.PersistentMessagePublisher;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.Manageable.ApiMetrics.Metric;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Receiving persistent messages from a queue. */
class PersistentMessageReceiverTest {

	@RegisterExtension
	final TestBroker broker = new TestBroker(57001);

	private MessagingService service;
	private PersistentMessagePublisher publisher;

	@BeforeEach
	void connect() {
		service = broker.connect();
		publisher = service.createPersistentMessagePublisherBuilder().build().start();
	}

	/**
	 * Adds the subscription and asks for the queue to be created on start, so the first receiver
	 * of a test can bind a queue that does not exist yet; later receivers on the same queue use
	 * plain builders.
	 */
	private PersistentMessageReceiverBuilder builder(String subscription) {
		return service.createPersistentMessageReceiverBuilder().withSubscriptions(TopicSubscription.of(subscription))
				.withMissingResourcesCreationStrategy(CREATE_ON_START);
	}

	/**
	 * User properties come as alternating keys and values; the call waits up to WAIT ms for the
	 * broker's acknowledgement.
	 */
	private void publish(String topic, String payload, String... userProperties) throws InterruptedException {
		publisher.publishAwaitAcknowledgement(service.messageBuilder().fromProperties(properties(userProperties)).build(payload),
				Topic.of(topic), WAIT);
	}

	@Test
	void receivesPublishedMessagesInOrderAndRedeliversWhatWasNotAcknowledged() throws Exception {
		Queue queue = Queue.durableExclusiveQueue("orders");
		// The one-level wildcard matches orders/eu/new and orders/us/new but not orders/us/old, so
		// "elsewhere" never reaches the queue, as the empty poll below confirms.
		PersistentMessageReceiver receiver = builder("orders/*/new").build(queue).start();
		publish("orders/eu/new", "first", "region", "eu");
		DirectMessagePublisher direct = service.createDirectMessagePublisherBuilder().build().start();
		direct.publish("second", Topic.of("orders/us/new"));
		direct.publish("elsewhere", Topic.of("orders/us/old"));

		InboundMessage first = receiver.receiveMessage(WAIT);
		assertEquals("first", first.getPayloadAsString());
		assertEquals("eu", first.getProperty("region"));
		assertEquals("orders/eu/new", first.getDestinationName());
		assertFalse(first.isRedelivered());
		receiver.ack(first);
		assertEquals("second", receiver.receiveMessage(WAIT).getPayloadAsString());
		// "second" was not acknowledged, so the queue keeps it and hands it to the next flow
		// marked as redelivered.
		receiver.terminate(0);

		BlockingQueue<InboundMessage> received = new LinkedBlockingQueue<>();
		PersistentMessageReceiver next = service.createPersistentMessageReceiverBuilder().build(queue);
		// Registered before start, so the handler is in place when delivery begins.
		next.receiveAsync(received::add);
		next.start();
		InboundMessage again = received.poll(WAIT, MILLISECONDS);
		assertEquals("second", again.getPayloadAsString());
		assertTrue(again.isRedelivered());
		next.ack(again);
		assertNull(received.poll(200, MILLISECONDS));
		// Three receipts are "first", "second" and its redelivery; two acknowledgements are
		// "first" and the redelivered "second".
		assertEquals(3, service.metrics().getValue(Metric.PERSISTENT_MESSAGES_RECEIVED));
		assertEquals(2, service.metrics().getValue(Metric.PERSISTENT_ACKNOWLEDGE_SENT));
		next.terminate(0);
		direct.terminate(0);
	}

	@Test
	void autoAcknowledgedMessagesAndSettledOnesComeBackOnlyIfFailed() throws Exception {
		Queue queue = Queue.durableNonExclusiveQueue("jobs");
		PersistentMessageReceiver auto = builder("jobs/>").withMessageAutoAcknowledgement().build(queue).start();
		publish("jobs/1", "auto");
		assertEquals("auto", auto.receiveMessage(WAIT).getPayloadAsString());
		// The acknowledgement may not be counted yet when receiveMessage returns, so the metric is
		// polled before terminating; ending earlier could leave "auto" unacknowledged and
		// redelivered.
		until(() -> service.metrics().getValue(Metric.PERSISTENT_ACKNOWLEDGE_SENT) == 1);
		auto.terminate(0);

		PersistentMessageReceiver settling = service.createPersistentMessageReceiverBuilder()
				.withRequiredMessageClientOutcomeOperationSupport(Outcome.FAILED, Outcome.REJECTED).build(queue).start();
		// The empty read shows that the auto-acknowledged message was not kept.
		assertNull(settling.receiveMessage(200));
		publish("jobs/2", "fail");
		publish("jobs/3", "reject");
		// FAILED hands "fail" back to the queue, which delivers it again behind "reject" already
		// sent, so "reject" is read next and the redelivered "fail" after it.
		settling.settle(settling.receiveMessage(WAIT), Outcome.FAILED);
		InboundMessage reject = settling.receiveMessage(WAIT);
		assertEquals("reject", reject.getPayloadAsString());
		settling.settle(reject, Outcome.REJECTED);
		InboundMessage failed = settling.receiveMessage(WAIT);
		assertEquals("fail", failed.getPayloadAsString());
		assertTrue(failed.isRedelivered());
		settling.settle(failed, Outcome.ACCEPTED);
		settling.terminate(0);

		PersistentMessageReceiver plain = service.createPersistentMessageReceiverBuilder().build(queue).start();
		// REJECTED and ACCEPTED both took their messages off the queue, so nothing comes back
		// here.
		assertNull(plain.receiveMessage(200));
		publish("jobs/4", "plain");
		InboundMessage message = plain.receiveMessage(WAIT);
		// Settling with an outcome the receiver was not built to support is refused.
		assertThrows(IllegalArgumentException.class, () -> plain.settle(message, Outcome.FAILED));
		plain.terminate(0);
	}

	@Test
	void selectorLetsOnlyMatchingMessagesThrough() throws Exception {
		Queue queue = Queue.durableExclusiveQueue("shapes");
		PersistentMessageReceiver receiver = builder("shapes/>").withMessageSelector("color = 'blue' AND shape <> 'round'")
				.build(queue).start();
		publish("shapes/1", "red square", "color", "red", "shape", "square");
		publish("shapes/2", "blue ball", "color", "blue", "shape", "round");
		publish("shapes/3", "blue square", "color", "blue", "shape", "square");
		// Only "blue square" passes: "red square" fails the color test and "blue ball" fails the
		// shape test.
		assertEquals("blue square", receiver.receiveMessage(WAIT).getPayloadAsString());
		assertNull(receiver.receiveMessage(200));
	}

	@Test
	void missingQueueFailsStartUnlessCreatedAndTheBuilderRefusesWhatItCannotDo() throws Exception {
		// DO_NOT_CREATE, set after builder's CREATE_ON_START, takes effect, so starting on the
		// absent queue fails and leaves the receiver terminated.
		PersistentMessageReceiver missing = builder("m/>").withMissingResourcesCreationStrategy(DO_NOT_CREATE)
				.build(Queue.durableExclusiveQueue("missing"));
		assertThrows(PubSubPlusClientException.class, missing::start);
		assertTrue(missing.isTerminated());

		// A non-durable queue needs no creation strategy to start and receives what matches its
		// subscription.
		PersistentMessageReceiver temporary = service.createPersistentMessageReceiverBuilder()
				.withSubscriptions(TopicSubscription.of("temp/>")).build(Queue.nonDurableExclusiveQueue("temp")).start();
		publish("temp/1", "kept while the receiver lives");
		assertEquals("kept while the receiver lives", temporary.receiveMessage(WAIT).getPayloadAsString());
		temporary.terminate(0);

		// Replay is refused at build time on a non-durable queue and on a non-exclusive one, as is
		// an acknowledgement strategy value the builder does not know.
		assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessageReceiverBuilder()
				.withMessageReplay(ReplayStrategy.all()).build(Queue.nonDurableExclusiveQueue("q")));
		assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessageReceiverBuilder()
				.withMessageReplay(ReplayStrategy.all()).build(Queue.durableNonExclusiveQueue("q")));
		assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessageReceiverBuilder()
				.fromProperties(properties(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY, "SOMETIMES"))
				.build(Queue.durableExclusiveQueue("q")));
	}

	@Test
	void replayDeliversTheLoggedMessagesAgain() throws Exception {
		Queue queue = Queue.durableExclusiveQueue("log");
		PersistentMessageReceiver receiver = builder("log/>").build(queue).start();
		publish("log/1", "one");
		InboundMessage one = receiver.receiveMessage(WAIT);
		receiver.ack(one);
		// The pauses put "between" after the time "one" was spooled and before "two", so replay
		// from that date, which takes messages spooled at or after it, yields only "two".
		Thread.sleep(20);
		ZonedDateTime between = ZonedDateTime.now();
		Thread.sleep(20);
		publish("log/2", "two");
		receiver.ack(receiver.receiveMessage(WAIT));
		receiver.terminate(0);

		assertEquals(List.of("one", "two"), replay(queue, ReplayStrategy.all()));
		assertEquals(List.of("two"), replay(queue, ReplayStrategy.timeBased(between)));
		// Replay from a message id starts after that message, so "one" itself is left out.
		assertEquals(List.of("two"), replay(queue, ReplayStrategy.replicationGroupMessageIdBased(one.getReplicationGroupMessageId())));
	}

	/**
	 * Drains the queue through a fresh replaying receiver, acknowledging each message, and stops
	 * at the first read that gets nothing within 100 ms.
	 */
	private List<String> replay(Queue queue, ReplayStrategy strategy) {
		PersistentMessageReceiver receiver = service.createPersistentMessageReceiverBuilder().withMessageReplay(strategy)
				.build(queue).start();
		List<String> payloads = new ArrayList<>();
		for (InboundMessage m; (m = receiver.receiveMessage(100)) != null; ) {
			payloads.add(m.getPayloadAsString());
			receiver.ack(m);
		}
		receiver.terminate(0);
		return payloads;
	}

	@Test
	void secondReceiverIsPassiveUntilTheFirstTerminates() throws Exception {
		Queue queue = Queue.durableExclusiveQueue("standby");
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		// The listener records each state change as text; the first flow on an exclusive queue
		// goes from no state, printed as null, to ACTIVE.
		PersistentMessageReceiver first = builder("standby/>")
				.withActivationPassivationSupport((before, after, time) -> events.add("first " + before + "->" + after))
				.build(queue).start();
		assertEquals("first null->ACTIVE", events.poll(WAIT, MILLISECONDS));
		PersistentMessageReceiver second = service.createPersistentMessageReceiverBuilder()
				.withActivationPassivationSupport((before, after, time) -> events.add("second " + before + "->" + after))
				.build(queue).start();
		assertEquals("second null->PASSIVE", events.poll(WAIT, MILLISECONDS));

		BlockingQueue<InboundMessage> received = new LinkedBlockingQueue<>();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// Asynchronous delivery runs on the test's own executor, which is shut down whatever
			// the outcome.
			second.receiveAsync(received::add, executor);
			// Terminating the active flow makes the standby ACTIVE, and the next message then
			// reaches its handler.
			first.terminate(0);
			assertEquals("second PASSIVE->ACTIVE", events.poll(WAIT, MILLISECONDS));
			publish("standby/1", "to the standby");
			assertEquals("to the standby", received.poll(WAIT, MILLISECONDS).getPayloadAsString());
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	void terminationReleasesAWaitingReadAndDisconnectionNotifiesTheReceiver() throws Exception {
		Queue queue = Queue.durableExclusiveQueue("end");
		PersistentMessageReceiver receiver = builder("end/>").build(queue).start();
		// The read without timeout blocks on its own thread; the test waits until that thread is
		// WAITING so termination meets a read that is really blocked.
		FutureTask<InboundMessage> waiting = new FutureTask<>(receiver::receiveMessage);
		Thread reader = new Thread(waiting);
		reader.start();
		until(() -> reader.getState() == Thread.State.WAITING);
		// Termination releases the blocked read with null, and any later read throws
		// IllegalStateException.
		receiver.terminate(1000);
		assertNull(waiting.get(WAIT, MILLISECONDS));
		assertTrue(receiver.isTerminated());
		assertThrows(IllegalStateException.class, receiver::receiveMessage);

		PersistentMessageReceiver other = service.createPersistentMessageReceiverBuilder().build(queue).start();
		CompletableFuture<LifecycleControl.TerminationEvent> notified = new CompletableFuture<>();
		// Disconnecting the service terminates its running receiver and calls the listener, which
		// completes the future with the event.
		other.setTerminationNotificationListener(notified::complete);
		service.disconnect();
		assertNotNull(notified.get(WAIT, MILLISECONDS));
		assertTrue(other.isTerminated());
	}
}
