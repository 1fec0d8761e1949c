package com.jalverex.messaging;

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
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.publisher.DirectMessagePublisher;
import com.jalverex.messaging.publisher.DirectMessagePublisher.FailedPublishEvent;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.util.LifecycleControl.TerminationEvent;
import com.jalverex.messaging.util.Manageable.ApiMetrics.Metric;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.stubs.broker.InProcessBroker;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPChannelProperties;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.XMLMessageConsumer;
import com.solacesystems.jcsmp.XMLMessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J3: publishing direct messages to topics. */
class DirectMessagePublisherTest {

	private static final int PORT = 56001;
	private static final long WAIT = 5000;
	private static final Topic TOPIC = Topic.of("a/b");

	private final List<MessagingService> services = new ArrayList<>();
	private InProcessBroker broker;
	private MessagingService service;

	@BeforeEach
	void connect() {
		broker = InProcessBroker.start(PORT, "alice", "secret");
		service = connectService();
	}

	@AfterEach
	void disconnect() {
		services.stream().filter(MessagingService::isConnected).forEach(MessagingService::disconnect);
		broker.stop();
	}

	private MessagingService connectService() {
		Properties p = new Properties();
		p.setProperty("solace.messaging.transport.host", "tcp:localhost:" + PORT);
		p.setProperty("solace.messaging.service.vpn-name", "default");
		p.setProperty("solace.messaging.authentication.basic.username", "alice");
		p.setProperty("solace.messaging.authentication.basic.password", "secret");
		MessagingService s = MessagingService.builder(ConfigurationProfile.V1).fromProperties(p).build().connect();
		services.add(s);
		return s;
	}

	static ClientSession session(MessagingService s) {
		return ((MessagingServiceInternalView) s).getClientSession();
	}

	/** Once the broker is gone the session retries every waitMillis, {@code retries} times, then is down for good. */
	static void reconnect(MessagingService s, int retries, int waitMillis) throws JCSMPException {
		session(s).setProperty("client_channel", new JCSMPChannelProperties("csmp.smf.tcp", 0, 30000, 10000, retries, waitMillis, 3000));
	}

	static Properties properties(String... keysAndValues) {
		Properties p = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	private static String payload(BytesXMLMessage m) {
		return m instanceof TextMessage t ? t.getText() : new String(((BytesMessage) m).getData(), UTF_8);
	}

	private long metric(Metric m) {
		return service.metrics().getValue(m);
	}

	@Test
	void publishesEveryKindOfMessageToTheMatchingSubscribersOnly() throws Exception {
		BlockingQueue<BytesXMLMessage> received = new LinkedBlockingQueue<>();
		ClientSession subscriber = session(connectService());
		XMLMessageConsumer consumer = subscriber.getMessageConsumer(new XMLMessageListener() {
			@Override
			public void onReceive(BytesXMLMessage message) {
				received.add(message);
			}

			@Override
			public void onException(JCSMPException exception) {
			}
		});
		subscriber.addSubscription(JCSMPFactory.onlyInstance().createTopic("a/>"));
		consumer.start();

		DirectMessagePublisher publisher = service.createDirectMessagePublisherBuilder().onBackPressureElastic().build().start();
		publisher.publish("bytes".getBytes(UTF_8), Topic.of("a/1"));
		publisher.publish("text", Topic.of("a/2/x"));
		publisher.publish(service.messageBuilder().withProperty("k", "v").build("message"), Topic.of("a/3"));
		publisher.publish(service.messageBuilder().withProperty("k", "v").build("extended"), Topic.of("a/4"), properties("extra", "e"));
		publisher.publish("elsewhere", Topic.of("b/1"));
		publisher.terminate(WAIT);

		String[][] expected = {{"bytes", "a/1"}, {"text", "a/2/x"}, {"message", "a/3"}, {"extended", "a/4"}};
		List<BytesXMLMessage> got = new ArrayList<>();
		for (String[] e : expected) {
			BytesXMLMessage m = received.poll(WAIT, MILLISECONDS);
			assertEquals(e[0], payload(m));
			assertEquals(e[1], m.getDestination().getName());
			got.add(m);
		}
		assertNull(received.poll(200, MILLISECONDS));
		assertEquals("v", got.get(2).getProperties().getString("k"));
		assertEquals("v", got.get(3).getProperties().getString("k"));
		assertEquals("e", got.get(3).getProperties().getString("extra"));
		assertEquals(5, metric(Metric.DIRECT_MESSAGES_SENT));
	}

	/** Publishes one message the dispatcher takes (and holds while the broker is away), then one that fills the buffer of 1. */
	private static void fill(DirectMessagePublisher publisher) throws InterruptedException {
		publisher.publish("taken", TOPIC);
		while (!publisher.isReady()) {
			Thread.sleep(5);
		}
		publisher.publish("buffered", TOPIC);
	}

	@Test
	void fullBufferRejectsOrWaitsUntilTheBrokerIsBackAndReadinessIsSignalled() throws Exception {
		reconnect(service, 100, 50);
		DirectMessagePublisher rejecting = service.createDirectMessagePublisherBuilder().onBackPressureReject(1).build().start();
		DirectMessagePublisher waiting = service.createDirectMessagePublisherBuilder().onBackPressureWait(1).build().start();
		CountDownLatch ready = new CountDownLatch(1);
		rejecting.setPublisherReadinessListener(ready::countDown);
		broker.stop();

		fill(rejecting);
		assertThrows(PublisherOverflowException.class, () -> rejecting.publish("rejected", TOPIC));
		assertFalse(rejecting.isReady());
		fill(waiting);
		CompletableFuture<Void> blocked = CompletableFuture.runAsync(() -> waiting.publish("blocked", TOPIC));
		Thread.sleep(200);
		assertFalse(blocked.isDone());

		broker.restart();
		blocked.get(WAIT, MILLISECONDS);
		assertTrue(ready.await(WAIT, MILLISECONDS));
		rejecting.terminate(WAIT);
		waiting.terminate(WAIT);
		assertEquals(5, metric(Metric.DIRECT_MESSAGES_SENT));
		assertEquals(1, metric(Metric.PUBLISH_MESSAGES_BACKPRESSURE_DISCARDED));
	}

	@Test
	void failedSendReachesTheFailureListenerAndLossOfTheServiceTerminatesThePublisher() throws Exception {
		reconnect(service, 1, 300);
		DirectMessagePublisher publisher = service.createDirectMessagePublisherBuilder().build().start();
		BlockingQueue<FailedPublishEvent> failures = new LinkedBlockingQueue<>();
		BlockingQueue<TerminationEvent> terminations = new LinkedBlockingQueue<>();
		publisher.setPublishFailureListener(failures::add);
		publisher.setTerminationNotificationListener(terminations::add);
		broker.stop();
		publisher.publish("lost", TOPIC);

		FailedPublishEvent failure = failures.poll(WAIT, MILLISECONDS);
		assertEquals("lost", failure.getMessage().getPayloadAsString());
		assertEquals(TOPIC, failure.getDestination());
		assertNotNull(failure.getException());
		assertNotNull(terminations.poll(WAIT, MILLISECONDS));
		assertTrue(publisher.isTerminated());
		assertThrows(IllegalStateException.class, () -> publisher.publish("late", TOPIC));
	}

	@Test
	void terminationDrainsTheBufferOrReportsWhatWasLost() throws Exception {
		DirectMessagePublisher draining = service.createDirectMessagePublisherBuilder().build().start();
		for (int i = 0; i < 100; i++) {
			draining.publish("m" + i, TOPIC);
		}
		draining.terminate(WAIT);
		assertTrue(draining.isTerminated());
		assertEquals(100, metric(Metric.DIRECT_MESSAGES_SENT));

		reconnect(service, 100, 50);
		DirectMessagePublisher immediate = service.createDirectMessagePublisherBuilder().build().start();
		DirectMessagePublisher graceful = service.createDirectMessagePublisherBuilder().build().start();
		broker.stop();
		for (int i = 0; i < 3; i++) {
			immediate.publish("i" + i, TOPIC);
			graceful.publish("g" + i, TOPIC);
		}
		assertThrows(IncompleteMessageDeliveryException.class, () -> immediate.terminate(0));
		CompletableFuture<Throwable> reason = new CompletableFuture<>();
		graceful.terminateAsync((nothing, failure) -> reason.complete(failure), 100);
		assertInstanceOf(IncompleteMessageDeliveryException.class, reason.get(WAIT, MILLISECONDS));
		assertTrue(metric(Metric.PUBLISH_MESSAGES_TERMINATION_DISCARDED) >= 4);
	}

	@Test
	void publishingNeedsARunningPublisherAndATopicAndDisconnectingTerminatesIt() throws Exception {
		DirectMessagePublisher publisher = service.createDirectMessagePublisherBuilder().build();
		assertThrows(IllegalStateException.class, () -> publisher.publish("early", TOPIC));
		publisher.start();
		assertThrows(IllegalArgumentException.class, () -> publisher.publish("nowhere", null));
		assertThrows(IllegalArgumentException.class, () -> Topic.of(""));
		BlockingQueue<TerminationEvent> terminations = new LinkedBlockingQueue<>();
		publisher.setTerminationNotificationListener(terminations::add);

		service.disconnect();
		assertNotNull(terminations.poll(WAIT, MILLISECONDS));
		assertTrue(publisher.isTerminated());
		assertThrows(IllegalStateException.class, () -> publisher.publish("late", TOPIC));
		assertThrows(IllegalStateException.class, publisher::start);
	}

	@Test
	void builderRefusesBadBackPressureSettingsAndLaterSettingsWin() {
		String strategy = "solace.messaging.publisher.back-pressure.strategy";
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder().onBackPressureReject(-1));
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder().fromProperties(null));
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder().onBackPressureWait(0).build());
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder()
				.fromProperties(properties(strategy, "BUFFER_REJECT_WHEN_FULL", "solace.messaging.publisher.back-pressure.buffer-capacity", "many")).build());
		assertThrows(IllegalArgumentException.class, () -> service.createDirectMessagePublisherBuilder()
				.onBackPressureElastic().fromProperties(properties(strategy, "elastic")).build());
		assertNotNull(service.createDirectMessagePublisherBuilder()
				.fromProperties(properties(strategy, "elastic", "unknown.key", "x")).onBackPressureElastic().build());
	}
}
