/*
 * Tests how connect failures are mapped and which connection events the service raises when its
 * broker goes away. Services are built with the local configuration and aimed at the test broker
 * by a host property, so only the port decides which broker is reached. connectFailuresAreMapped
 * checks both connect errors and raw transport exceptions converted directly. The other two tests
 * stop the broker under a connected service and check which listener fires, depending on whether
 * retries are left.
 */
package com.jalverex.messaging;

import static com.jalverex.messaging.TestBroker.WAIT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.solacesystems.jcsmp.JCSMPTransportException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Connection failures and the connection events of the service, with the local configuration provider. */
class MessagingServiceConnectionTest {

	/**
	 * The port the broker listens on; the failure test uses 55699, where no broker runs.
	 */
	private static final int PORT = 55602;

	/** The credentials LocalConfigurationProvider writes. */
	@RegisterExtension
	final TestBroker broker = new TestBroker(PORT, "admin", "admin");

	/**
	 * The host property overrides what the local profile supplies, keeping the rest of its
	 * settings.
	 */
	private MessagingService.Builder local(int port) {
		return MessagingService.builder(ConfigurationProfile.V1).local()
				.fromProperties(TestBroker.properties("solace.messaging.transport.host", "tcp:localhost:" + port));
	}

	/** A connected service that retries {@code retries} times, 300 ms apart, once the broker is gone. */
	private MessagingService connected(int retries) throws Exception {
		MessagingService service = broker.track(local(PORT).build());
		// Sets the retries before connect, so the reconnect policy applies to the session that
		// connect opens.
		TestBroker.reconnect(service, retries, 300);
		assertTrue(service.connect().isConnected());
		return service;
	}

	@Test
	void connectFailuresAreMapped() {
		// Nothing listens on 55699, so connect fails as unreachable.
		assertThrows(PubSubPlusClientException.ServiceUnreachableException.class, () -> local(55699).build().connect());
		MessagingService refused = local(PORT)
				.fromProperties(TestBroker.properties("solace.messaging.authentication.basic.password", "wrong")).build();
		// Overriding the password makes the broker refuse the login, which maps to an
		// authentication failure, and the service stays unconnected.
		assertThrows(PubSubPlusClientException.AuthenticationException.class, refused::connect);
		assertFalse(refused.isConnected());
		// a transport failure whose cause has no text is an unreachable host only when the cause is an I/O failure
		assertInstanceOf(PubSubPlusClientException.AuthenticationException.class,
				PubSubPlusClientException.of(new JCSMPTransportException("Handshake failed", new CertificateException())));
		assertInstanceOf(PubSubPlusClientException.ServiceUnreachableException.class,
				PubSubPlusClientException.of(new JCSMPTransportException("Read failed", new IOException())));
	}

	@Test
	void reconnectsWhenTheBrokerComesBack() throws Exception {
		CompletableFuture<MessagingService.ServiceEvent> attempt = new CompletableFuture<>();
		CompletableFuture<MessagingService.ServiceEvent> reconnected = new CompletableFuture<>();
		CompletableFuture<MessagingService.ServiceEvent> interrupted = new CompletableFuture<>();
		MessagingService service = connected(3);
		service.addReconnectionAttemptListener(attempt::complete);
		service.addReconnectionListener(reconnected::complete);
		service.addServiceInterruptionListener(interrupted::complete);

		broker.stop();
		// With retries left, stopping the broker raises a reconnect attempt, and no reconnected
		// event comes before the restart.
		assertNotNull(attempt.get(WAIT, MILLISECONDS));
		assertFalse(reconnected.isDone());
		broker.restart();
		assertNotNull(reconnected.get(WAIT, MILLISECONDS));
		assertTrue(service.isConnected());
		// A reconnect that succeeds never reaches the interruption listeners.
		assertFalse(interrupted.isDone());
	}

	@Test
	void interruptedWhenTheBrokerIsGoneForGood() throws Exception {
		CompletableFuture<MessagingService.ServiceEvent> interrupted = new CompletableFuture<>();
		// With zero retries, losing the broker takes the session down at once, and this is
		// reported as an interruption.
		MessagingService service = connected(0);
		service.addServiceInterruptionListener(interrupted::complete);

		broker.stop();
		MessagingService.ServiceEvent event = interrupted.get(WAIT, MILLISECONDS);
		assertNotNull(event.getMessage());
		// The timestamp comes from the clock when the event is handled, so it is positive.
		assertTrue(event.getTimestamp() > 0);
		assertFalse(service.isConnected());
	}
}
