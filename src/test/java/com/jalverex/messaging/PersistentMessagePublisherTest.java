/*
 * Integration tests for the persistent publisher against a TestBroker, with a fresh connected
 * service before each test. Receipts from the listener gather in one queue and are checked for
 * persistence, user context and payload, while a receiver on a durable queue shows what the broker
 * stored. Other tests cover the blocking publishAwaitAcknowledgement under concurrency and late
 * acknowledgements, graceful versus immediate termination while the broker is stopped, lifecycle
 * checks and acknowledgement settings. Tests that stop the broker first call reconnect, so the
 * session keeps retrying during the outage.
 */
package com.jalverex.messaging;

import static com.jalverex.messaging.TestBroker.WAIT;
import static com.jalverex.messaging.TestBroker.properties;
import static com.jalverex.messaging.TestBroker.reconnect;
import static com.jalverex.messaging.config.MissingResourcesCreationConfiguration.MissingResourcesCreationStrategy.CREATE_ON_START;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.messaging.PubSubPlusClientException.IncompleteMessageDeliveryException;
import com.jalverex.messaging.PubSubPlusClientException.TimeoutException;
import com.jalverex.messaging.publisher.OutboundMessage;
import com.jalverex.messaging.publisher.PersistentMessagePublisher;
import com.jalverex.messaging.publisher.PersistentMessagePublisher.PublishReceipt;
import com.jalverex.messaging.receiver.InboundMessage;
import com.jalverex.messaging.receiver.PersistentMessageReceiver;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.LifecycleControl.TerminationEvent;
import com.jalverex.messaging.util.Manageable.ApiMetrics.Metric;
import com.jalverex.messaging.util.TypedProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Publishing persistent messages with broker receipts. */
class PersistentMessagePublisherTest {

	private static final Topic TOPIC = Topic.of("p/1");

	@RegisterExtension
	final TestBroker broker = new TestBroker(56051);

	private MessagingService service;
	/**
	 * An instance field, so each test starts with an empty queue; every publisher given this
	 * listener adds its receipts here in arrival order.
	 */
	private final BlockingQueue<PublishReceipt> receipts = new LinkedBlockingQueue<>();

	@BeforeEach
	void connect() {
		service = broker.connect();
	}

	/**
	 * Sets the receipt listener right after start.
	 */
	private PersistentMessagePublisher startPublisher() {
		PersistentMessagePublisher publisher = service.createPersistentMessagePublisherBuilder().build().start();
		publisher.setMessagePublishReceiptListener(receipts::add);
		return publisher;
	}

	private long metric(Metric m) {
		return service.metrics().getValue(m);
	}

	@Test
	void everyPublishGetsAPersistedReceiptAndTheMessagesSitInTheSubscribedQueue() throws Exception {
		// CREATE_ON_START creates the queue if it is missing, and its subscription "p/>" stores
		// only messages on topics below "p".
		PersistentMessageReceiver receiver = service.createPersistentMessageReceiverBuilder()
				.withSubscriptions(TopicSubscription.of("p/>")).withMissingResourcesCreationStrategy(CREATE_ON_START)
				.build(Queue.durableExclusiveQueue("stored")).start();
		// A wait strategy with capacity 1, so a publish blocks its caller instead of failing while
		// the buffer is full.
		PersistentMessagePublisher publisher = service.createPersistentMessagePublisherBuilder().onBackPressureWait(1).build().start();
		publisher.setMessagePublishReceiptListener(receipts::add);
		OutboundMessage message = service.messageBuilder().withProperty("k", "v").build("message");
		publisher.publish("bytes".getBytes(UTF_8), TOPIC);
		publisher.publish("text", TOPIC, "text-context");
		publisher.publish(message, TOPIC, "message-context", properties("extra", "e"));
		// The same message object is published a second time, to a topic that "p/>" doesn't match;
		// it still gets a receipt but isn't stored.
		publisher.publish(message, Topic.of("elsewhere"));

		// Payload and user context for each receipt, in publish order; the overloads without a
		// context give null.
		Object[][] expected = {{"bytes", null}, {"text", "text-context"}, {"message", "message-context"}, {"message", null}};
		for (Object[] e : expected) {
			PublishReceipt receipt = receipts.poll(WAIT, MILLISECONDS);
			// Every receipt is persisted, the fourth one included, even though no queue took it.
			assertTrue(receipt.isPersisted());
			assertNull(receipt.getException());
			assertEquals(e[0], receipt.getMessage().getPayloadAsString());
			assertEquals(e[1], receipt.getUserContext());
		}
		// Only three messages are in the queue, because the "elsewhere" message wasn't stored;
		// each is acknowledged as it is read.
		for (String payload : new String[] {"bytes", "text", "message"}) {
			InboundMessage m = receiver.receiveMessage(WAIT);
			assertEquals(payload, m.getPayloadAsString());
			receiver.ack(m);
			if (payload.equals("message")) {
				assertEquals("v", m.getProperty("k"));
				// Only the third publish added "extra", and "k" comes from the built message.
				assertEquals("e", m.getProperty("extra"));
			}
		}
		assertNull(receiver.receiveMessage(200));
		// Four sent and four acknowledged, including the message no queue took.
		assertEquals(4, metric(Metric.PERSISTENT_MESSAGES_SENT));
		assertEquals(4, metric(Metric.PUBLISHED_MESSAGES_ACKNOWLEDGED));
		receiver.terminate(0);
		publisher.terminate(WAIT);
	}

	@Test
	void publishAwaitAcknowledgementReturnsOnceAcknowledgedAndTimesOutWithoutAnAcknowledgement() throws Exception {
		PersistentMessagePublisher publisher = startPublisher();
		// concurrent callers: an acknowledgement that comes before the caller waits must not be lost
		ExecutorService callers = Executors.newFixedThreadPool(4);
		try {
			List<Future<?>> calls = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				calls.add(callers.submit(() -> {
					for (int j = 0; j < 250; j++) {
						// Each call blocks until its own acknowledgement arrives or 1000 ms have
						// passed.
						publisher.publishAwaitAcknowledgement(service.messageBuilder().build("m"), TOPIC, 1000);
					}
					return null;
				}));
			}
			for (Future<?> call : calls) {
				call.get();
			}
		} finally {
			callers.shutdownNow();
		}
		assertEquals(1000, metric(Metric.PUBLISHED_MESSAGES_ACKNOWLEDGED));
		// Acknowledgements awaited this way don't reach the receipt listener.
		assertNull(receipts.poll(100, MILLISECONDS));

		// the acknowledgement that comes after the timeout must not fail on the session's thread
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		// Saved here and restored in the finally block, so the test's handler doesn't outlive the
		// test.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Collects anything thrown on threads that have no handler of their own, which is how a
		// failure on the session's thread would show up.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			reconnect(service, 100, 50);
			broker.stop();
			// With the broker stopped, no acknowledgement comes within 200 ms.
			assertThrows(TimeoutException.class, () -> publisher.publishAwaitAcknowledgement(service.messageBuilder().build("late"), TOPIC, 200));
			broker.restart();
			// After the restart this call succeeds, and the acknowledgement for "late" can now
			// arrive after its caller has already given up.
			publisher.publishAwaitAcknowledgement(service.messageBuilder().build("after"), TOPIC, WAIT);
			// a timed-out message still in flight is reported lost when the publisher terminates
			broker.stop();
			assertThrows(TimeoutException.class, () -> publisher.publishAwaitAcknowledgement(service.messageBuilder().build("unacknowledged"), TOPIC, 200));
			// With the broker stopped again, the unacknowledged message is still in flight, so
			// terminating within 100 ms reports it lost.
			assertThrows(IncompleteMessageDeliveryException.class, () -> publisher.terminate(100));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(List.of(), uncaught);
		// 1002: the 1000 concurrent calls plus "late" and "after"; "unacknowledged" never got an
		// acknowledgement.
		assertEquals(1002, metric(Metric.PUBLISHED_MESSAGES_ACKNOWLEDGED));
	}

	@Test
	void gracefulTerminationWaitsForAcknowledgementsWhileImmediateTerminationFailsWhatIsLeft() throws Exception {
		PersistentMessagePublisher graceful = startPublisher();
		// 50 messages published while the broker is up.
		for (int i = 0; i < 50; i++) {
			graceful.publish("m" + i, TOPIC);
		}
		// A graceful terminate waits for the acknowledgements, so all 50 receipts are persisted.
		graceful.terminate(WAIT);
		for (int i = 0; i < 50; i++) {
			assertTrue(receipts.poll(WAIT, MILLISECONDS).isPersisted());
		}

		reconnect(service, 100, 50);
		PersistentMessagePublisher immediate = startPublisher();
		// No receipt listener on this publisher, so the receipts queue gets only the immediate
		// publisher's failures.
		PersistentMessagePublisher expiring = service.createPersistentMessagePublisherBuilder().build().start();
		broker.stop();
		for (int i = 0; i < 3; i++) {
			immediate.publish("i" + i, TOPIC);
			expiring.publish("e" + i, TOPIC);
		}
		// A grace period of 0 makes terminate throw, and discarded messages reach the receipt
		// listener as not persisted, with an exception.
		assertThrows(IncompleteMessageDeliveryException.class, () -> immediate.terminate(0));
		for (int i = 0; i < 2; i++) {
			PublishReceipt failed = receipts.poll(WAIT, MILLISECONDS);
			assertFalse(failed.isPersisted());
			assertNotNull(failed.getException());
		}
		CompletableFuture<Throwable> reason = new CompletableFuture<>();
		// With the broker down, acknowledgements never come within 100 ms, so the callback gets
		// the incomplete-delivery failure.
		expiring.terminateAsync((nothing, failure) -> reason.complete(failure), 100);
		assertInstanceOf(IncompleteMessageDeliveryException.class, reason.get(WAIT, MILLISECONDS));
	}

	@Test
	void publishingNeedsARunningPublisherAndDisconnectingTerminatesIt() throws Exception {
		PersistentMessagePublisher publisher = service.createPersistentMessagePublisherBuilder().build();
		assertThrows(IllegalStateException.class, () -> publisher.publish("early", TOPIC));
		CompletableFuture<Object> started = new CompletableFuture<>();
		// The future completes with either the started publisher or the failure, whichever the
		// callback is given.
		publisher.startAsync((p, failure) -> started.complete(failure == null ? p : failure));
		assertSame(publisher, started.get(WAIT, MILLISECONDS));
		// A null destination is an illegal argument once started.
		assertThrows(IllegalArgumentException.class, () -> publisher.publish("nowhere", null));
		BlockingQueue<TerminationEvent> terminations = new LinkedBlockingQueue<>();
		publisher.setTerminationNotificationListener(terminations::add);

		// Disconnecting the service terminates the publisher and notifies its termination
		// listener.
		service.disconnect();
		assertNotNull(terminations.poll(WAIT, MILLISECONDS));
		assertTrue(publisher.isTerminated());
		assertThrows(IllegalStateException.class, () -> publisher.publish("late", TOPIC));
	}

	@Test
	void ackSettingsAreCheckedAndReachTheProducerSettings() {
		// A 19 ms acknowledgement timeout and a window size of 256 are rejected by the setters
		// themselves.
		assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessagePublisherBuilder().withDeliveryAckTimeout(19));
		assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessagePublisherBuilder().withDeliveryAckWindowSize(256));
		// A non-numeric acknowledgement timeout given through properties fails at build.
		assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessagePublisherBuilder()
				.fromProperties(properties("solace.messaging.service.publishers.persistent.ack-timeout", "soon")).build());

		// Casts to the builder implementation to read the composed configuration without building
		// a publisher.
		TypedProperties configuration = ((PersistentMessagePublisherBuilder.PersistentMessagePublisherBuilderImpl) service
				.createPersistentMessagePublisherBuilder().withDeliveryAckTimeout(5000)
				.fromProperties(properties("solace.messaging.service.publishers.persistent.ack-window-size", "10")))
				.composeConfiguration();
		// Both settings come out under the session's property names, whether they were set by a
		// setter or through properties.
		assertEquals(5000, configuration.getIntegerProperty("pub_ack_time"));
		assertEquals(10, configuration.getIntegerProperty("pub_ack_window_size"));
	}
}
