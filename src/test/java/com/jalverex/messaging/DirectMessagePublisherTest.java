/*
 * Integration tests for the direct publisher against a TestBroker on its own port, with a fresh
 * connected service before each test. They cover routing of each publish overload to wildcard
 * subscribers, the reject and wait back-pressure strategies while the broker is stopped, failure
 * and termination notification, draining versus discarding on terminate, lifecycle state checks
 * and builder validation. Results are checked through the messages received and the service's API
 * metrics, which count what was sent and discarded. Tests that stop the broker first call
 * reconnect to set the retries, so the session either rides out the outage or gives up, as the
 * test needs.
 */
package com.jalverex.messaging;

import static com.jalverex.messaging.TestBroker.WAIT;
import static com.jalverex.messaging.TestBroker.properties;
import static com.jalverex.messaging.TestBroker.reconnect;
import static com.jalverex.messaging.TestBroker.until;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.messaging.PubSubPlusClientException.IncompleteMessageDeliveryException;
import com.jalverex.messaging.PubSubPlusClientException.PublisherOverflowException;
import com.jalverex.messaging.publisher.DirectMessagePublisher;
import com.jalverex.messaging.publisher.DirectMessagePublisher.FailedPublishEvent;
import com.jalverex.messaging.receiver.InboundMessage;
import com.jalverex.messaging.receiver.MessageReceiver;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.util.LifecycleControl.TerminationEvent;
import com.jalverex.messaging.util.Manageable.ApiMetrics.Metric;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.XMLMessageListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Publishing direct messages to topics. */
class DirectMessagePublisherTest {

	private static final Topic TOPIC = Topic.of("a/b");

	/**
	 * This port differs from the ports of the other test classes' brokers.
	 */
	@RegisterExtension
	final TestBroker broker = new TestBroker(56001);

	private MessagingService service;

	@BeforeEach
	void connect() {
		// Runs before each test, so every test works on its own connected service.
		service = broker.connect();
	}

	private long metric(Metric m) {
		return service.metrics().getValue(m);
	}

	@Test
	void publishesEveryKindOfMessageToTheMatchingSubscribersOnly() throws Exception {
		BlockingQueue<BytesXMLMessage> received = new LinkedBlockingQueue<>();
		// A second, separate connection that receives at session level, so the receiving side
		// doesn't depend on the publisher API being tested.
		ClientSession subscriber = ((MessagingServiceInternalView) broker.connect()).getClientSession();
		// The consumer has to be started before it delivers anything; each message it gets is
		// queued for the checks below.
		subscriber.getMessageConsumer(new XMLMessageListener() {
			@Override
			public void onReceive(BytesXMLMessage message) {
				received.add(message);
			}

			@Override
			public void onException(JCSMPException exception) {
			}
		}).start();
		// "a/>" matches every topic below "a", so the four "a/..." publishes arrive and "b/1" does
		// not.
		subscriber.addSubscription(JCSMPFactory.onlyInstance().createTopic("a/>"));
		// Elastic back pressure buffers without a limit, so none of the five publishes can be
		// rejected.
		DirectMessagePublisher publisher = service.createDirectMessagePublisherBuilder().onBackPressureElastic().build().start();
		publisher.publish("bytes".getBytes(UTF_8), Topic.of("a/1"));
		publisher.publish("text", Topic.of("a/2/x"));
		publisher.publish(service.messageBuilder().withProperty("k", "v").build("message"), Topic.of("a/3"));
		// Properties given at publish time are added next to the message's own, so this message
		// carries both "k" and "extra".
		publisher.publish(service.messageBuilder().withProperty("k", "v").build("extended"), Topic.of("a/4"), properties("extra", "e"));
		publisher.publish("elsewhere", Topic.of("b/1"));
		// Terminating with WAIT lets the buffer drain before the received messages are read.
		publisher.terminate(WAIT);

		// Each row holds the payload, topic, property "k" and property "extra", with null where a
		// message lacks that property; the loop expects the messages in publish order.
		String[][] expected = {{"bytes", "a/1", null, null}, {"text", "a/2/x", null, null}, {"message", "a/3", "v", null}, {"extended", "a/4", "v", "e"}};
		for (String[] e : expected) {
			InboundMessage m = MessageReceiver.InboundMessageImpl.toInboundMessage(received.poll(WAIT, MILLISECONDS));
			assertEquals(e[0], m.getPayloadAsString());
			assertEquals(e[1], m.getDestinationName());
			assertEquals(e[2], m.getProperty("k"));
			assertEquals(e[3], m.getProperty("extra"));
		}
		// Nothing more arrives within 200 ms, showing that the "b/1" message was not delivered to
		// this subscriber.
		assertNull(received.poll(200, MILLISECONDS));
		// Five includes the "b/1" publish, because the counter counts messages sent, not messages
		// delivered.
		assertEquals(5, metric(Metric.DIRECT_MESSAGES_SENT));
	}

	/** Publishes one message the dispatcher takes (and holds while the broker is away), then one that fills the buffer of 1. */
	private static void fill(DirectMessagePublisher publisher) throws InterruptedException {
		publisher.publish("taken", TOPIC);
		// Waits until the dispatcher has taken "taken" and the buffer is free, so that "buffered"
		// lands in the empty buffer instead of racing the first publish.
		until(publisher::isReady);
		publisher.publish("buffered", TOPIC);
	}

	@Test
	void fullBufferRejectsOrWaitsUntilTheBrokerIsBackAndReadinessIsSignalled() throws Exception {
		// 100 retries, 50 ms apart, keep the session reconnecting for the whole outage instead of
		// going down.
		reconnect(service, 100, 50);
		// Both publishers have a buffer capacity of 1.
		DirectMessagePublisher rejecting = service.createDirectMessagePublisherBuilder().onBackPressureReject(1).build().start();
		DirectMessagePublisher waiting = service.createDirectMessagePublisherBuilder().onBackPressureWait(1).build().start();
		// Counted down when the rejecting publisher signals that it can accept messages again.
		CountDownLatch ready = new CountDownLatch(1);
		rejecting.setPublisherReadinessListener(ready::countDown);
		broker.stop();

		fill(rejecting);
		// With one message held and one buffered, a third exceeds capacity 1 and is rejected at
		// once.
		assertThrows(PublisherOverflowException.class, () -> rejecting.publish("rejected", TOPIC));
		assertFalse(rejecting.isReady());
		fill(waiting);
		// The waiting publisher blocks its caller instead of rejecting, so the publish runs on
		// another thread; the 200 ms timeout shows that it is still blocked.
		CompletableFuture<Void> blocked = CompletableFuture.runAsync(() -> waiting.publish("blocked", TOPIC));
		assertThrows(TimeoutException.class, () -> blocked.get(200, MILLISECONDS));

		broker.restart();
		// After the restart, the held and buffered messages drain, which frees buffer space and
		// lets the blocked publish finish.
		blocked.get(WAIT, MILLISECONDS);
		assertTrue(ready.await(WAIT, MILLISECONDS));
		rejecting.terminate(WAIT);
		waiting.terminate(WAIT);
		// Five sent: two from each filled publisher plus the one that was blocked. The rejected
		// message is the single back-pressure discard.
		until(() -> metric(Metric.DIRECT_MESSAGES_SENT) == 5);
		assertEquals(1, metric(Metric.PUBLISH_MESSAGES_BACKPRESSURE_DISCARDED));
	}

	@Test
	void failedSendReachesTheFailureListenerAndLossOfTheServiceTerminatesThePublisher() throws Exception {
		// One retry, 300 ms later, lets the session give up soon after the broker stops, and this
		// terminates the publisher.
		reconnect(service, 1, 300);
		DirectMessagePublisher publisher = service.createDirectMessagePublisherBuilder().build().start();
		BlockingQueue<FailedPublishEvent> failures = new LinkedBlockingQueue<>();
		BlockingQueue<TerminationEvent> terminations = new LinkedBlockingQueue<>();
		publisher.setPublishFailureListener(failures::add);
		publisher.setTerminationNotificationListener(terminations::add);
		broker.stop();
		// Published while the broker is down, so the send fails and the failure listener gets this
		// message with its destination.
		publisher.publish("lost", TOPIC);

		FailedPublishEvent failure = failures.poll(WAIT, MILLISECONDS);
		assertEquals("lost", failure.getMessage().getPayloadAsString());
		assertEquals(TOPIC, failure.getDestination());
		assertNotNull(failure.getException());
		assertNotNull(terminations.poll(WAIT, MILLISECONDS));
		assertTrue(publisher.isTerminated());
		// Once terminated, publish throws instead of buffering.
		assertThrows(IllegalStateException.class, () -> publisher.publish("late", TOPIC));
		// the thread that notified the failure ends with the publisher
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches threads by the publisher's instance name as a prefix, joins each for up to
			// WAIT, then checks that it has ended.
			if (thread.getName().startsWith(publisher.publisherInfo().getInstanceName() + "-error-dispatcher")) {
				thread.join(WAIT);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	void terminationDrainsTheBufferOrReportsWhatWasLost() throws Exception {
		DirectMessagePublisher draining = service.createDirectMessagePublisherBuilder().build().start();
		// 100 messages published while the broker is up.
		for (int i = 0; i < 100; i++) {
			draining.publish("m" + i, TOPIC);
		}
		draining.terminate(WAIT);
		assertTrue(draining.isTerminated());
		// the last message the dispatcher took may still be on its way when terminate returns
		until(() -> metric(Metric.DIRECT_MESSAGES_SENT) == 100);
		// A graceful terminate with the broker up discards nothing.
		assertEquals(0, metric(Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED));

		reconnect(service, 100, 50);
		DirectMessagePublisher immediate = service.createDirectMessagePublisherBuilder().build().start();
		DirectMessagePublisher graceful = service.createDirectMessagePublisherBuilder().build().start();
		// With the broker stopped, the three messages per publisher stay unsent.
		broker.stop();
		for (int i = 0; i < 3; i++) {
			immediate.publish("i" + i, TOPIC);
			graceful.publish("g" + i, TOPIC);
		}
		// A grace period of 0 leaves no time to send, so the unsent messages are discarded and
		// terminate throws.
		assertThrows(IncompleteMessageDeliveryException.class, () -> immediate.terminate(0));
		CompletableFuture<Throwable> reason = new CompletableFuture<>();
		// Asynchronous termination with 100 ms of grace reports the same failure through the
		// callback instead of throwing.
		graceful.terminateAsync((nothing, failure) -> reason.complete(failure), 100);
		assertInstanceOf(IncompleteMessageDeliveryException.class, reason.get(WAIT, MILLISECONDS));
		// Only a lower bound of the six messages published while the broker was stopped is
		// checked.
		assertTrue(metric(Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED) >= 4);
	}

	@Test
	void publishingNeedsARunningPublisherAndATopicAndDisconnectingTerminatesIt() throws Exception {
		DirectMessagePublisher publisher = service.createDirectMessagePublisherBuilder().build();
		// Publishing before start is an illegal state.
		assertThrows(IllegalStateException.class, () -> publisher.publish("early", TOPIC));
		publisher.start();
		// A null destination is an illegal argument even on a started publisher.
		assertThrows(IllegalArgumentException.class, () -> publisher.publish("nowhere", null));
		BlockingQueue<TerminationEvent> terminations = new LinkedBlockingQueue<>();
		publisher.setTerminationNotificationListener(terminations::add);

		// Disconnecting the service terminates its publisher and notifies the termination
		// listener.
		service.disconnect();
		assertNotNull(terminations.poll(WAIT, MILLISECONDS));
		assertTrue(publisher.isTerminated());
		assertThrows(IllegalStateException.class, () -> publisher.publish("late", TOPIC));
		// A terminated publisher can't be started again.
		assertThrows(IllegalStateException.class, publisher::start);
	}

	@Test
	void builderRefusesBadBackPressureSettingsAndLaterSettingsWin() {
		String strategy = "solace.messaging.publisher.back-pressure.strategy";
		// A negative capacity is rejected by the builder call itself, while capacity 0 for the
		// wait strategy is rejected only when build runs.
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder().onBackPressureReject(-1));
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder().onBackPressureWait(0).build());
		// A non-numeric buffer capacity given through properties fails at build.
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder()
				.fromProperties(properties(strategy, "BUFFER_REJECT_WHEN_FULL", "solace.messaging.publisher.back-pressure.buffer-capacity", "many")).build());
		// The strategy value "elastic" is illegal, and because these properties come after the
		// explicit strategy, they replace it and build fails.
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder()
				.onBackPressureElastic().fromProperties(properties(strategy, "elastic")).build());
		// Here the later onBackPressureElastic replaces the illegal strategy value, so build
		// succeeds, and the unknown key is ignored.
		assertNotNull(service.createDirectMessagePublisherBuilder()
				.fromProperties(properties(strategy, "elastic", "unknown.key", "x")).onBackPressureElastic().build());
	}
}
