package com.jalverex.messaging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.solacesystems.jcsmp.JCSMPChannelProperties;
import com.jalverex.stubs.broker.InProcessBroker;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Connection failures and the connection events of the service. */
class MessagingServiceConnectionTest {

	private static final int PORT = 55602;
	private static final int NO_BROKER_PORT = 55699;

	private InProcessBroker broker;
	private MessagingService service;

	@BeforeEach
	void startBroker() {
		// the credentials LocalConfigurationProvider writes
		broker = InProcessBroker.start(PORT, "admin", "admin");
	}

	@AfterEach
	void stopAll() {
		if (service != null && service.isConnected()) {
			service.disconnect();
		}
		broker.stop();
	}

	private static MessagingService.Builder local(int port) {
		Properties host = new Properties();
		host.setProperty("solace.messaging.transport.host", "tcp:localhost:" + port);
		return MessagingService.builder(ConfigurationProfile.V1).local().fromProperties(host);
	}

	/**
	 * The profile's client channel retries 3 times, 3000 ms apart; the session is given a shorter wait
	 * so that the event tests stay fast.
	 */
	private MessagingService connectedService() throws Exception {
		service = local(PORT).build();
		((MessagingServiceInternalView) service).getClientSession().setProperty("client_channel",
				new JCSMPChannelProperties("csmp.smf.tcp", 0, 30000, 10000, 3, 300, 3000));
		assertTrue(service.connect().isConnected());
		return service;
	}

	@Test
	void connectFailuresAreMapped() {
		assertThrows(PubSubPlusClientException.ServiceUnreachableException.class, () -> local(NO_BROKER_PORT).build().connect());
		Properties wrongPassword = new Properties();
		wrongPassword.setProperty("solace.messaging.authentication.basic.password", "wrong");
		MessagingService refused = local(PORT).fromProperties(wrongPassword).build();
		assertThrows(PubSubPlusClientException.AuthenticationException.class, refused::connect);
		assertFalse(refused.isConnected());
	}

	@Test
	void reconnectsWhenTheBrokerComesBack() throws Exception {
		CompletableFuture<MessagingService.ServiceEvent> attempt = new CompletableFuture<>();
		CompletableFuture<MessagingService.ServiceEvent> reconnected = new CompletableFuture<>();
		CompletableFuture<MessagingService.ServiceEvent> interrupted = new CompletableFuture<>();
		MessagingService s = connectedService();
		s.addReconnectionAttemptListener(attempt::complete);
		s.addReconnectionListener(reconnected::complete);
		s.addServiceInterruptionListener(interrupted::complete);

		broker.stop();
		assertNotNull(attempt.get(5, TimeUnit.SECONDS));
		assertFalse(reconnected.isDone());
		broker.restart();
		assertNotNull(reconnected.get(5, TimeUnit.SECONDS));
		assertTrue(s.isConnected());
		assertFalse(interrupted.isDone());
	}

	@Test
	void interruptedWhenTheBrokerIsGoneForGood() throws Exception {
		CompletableFuture<MessagingService.ServiceEvent> interrupted = new CompletableFuture<>();
		MessagingService s = connectedService();
		s.addServiceInterruptionListener(interrupted::complete);

		broker.stop();
		MessagingService.ServiceEvent event = interrupted.get(5, TimeUnit.SECONDS);
		assertNotNull(event.getMessage());
		assertTrue(event.getTimestamp() > 0);
		assertFalse(s.isConnected());
	}
}
