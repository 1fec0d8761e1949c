package com.jalverex.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.messaging.config.TransportSecurityStrategy;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.stubs.broker.InProcessBroker;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J1 (connect and disconnect), J6 (metrics and info) and the configuration path of the service. */
class MessagingServiceTest {

	private static final int PORT = 55601;

	private InProcessBroker broker;
	private MessagingService service;

	@BeforeEach
	void startBroker() {
		broker = InProcessBroker.start(PORT, "alice", "secret");
	}

	@AfterEach
	void stopAll() {
		if (service != null && service.isConnected()) {
			service.disconnect();
		}
		broker.stop();
	}

	static Properties properties(int port, String user, String password) {
		Properties p = new Properties();
		p.setProperty("solace.messaging.transport.host", "tcp:localhost:" + port);
		p.setProperty("solace.messaging.service.vpn-name", "default");
		p.setProperty("solace.messaging.authentication.basic.username", user);
		p.setProperty("solace.messaging.authentication.basic.password", password);
		return p;
	}

	@Test
	void connectsAndDisconnects() {
		service = MessagingService.builder(ConfigurationProfile.V1).fromProperties(properties(PORT, "alice", "secret")).build();
		assertFalse(service.isConnected());
		assertTrue(service.connect().isConnected());
		service.disconnect();
		assertFalse(service.isConnected());
	}

	@Test
	void metricsCountTheSessionAndInfoDescribesTheApi() {
		service = MessagingService.builder(ConfigurationProfile.V1).fromProperties(properties(PORT, "alice", "secret")).build().connect();
		Manageable.ApiMetrics metrics = service.metrics();
		assertEquals(1, metrics.getValue(Manageable.ApiMetrics.Metric.CONNECTION_ATTEMPTS));
		for (Manageable.ApiMetrics.Metric m : Manageable.ApiMetrics.Metric.values()) {
			assertTrue(metrics.toString().contains(m + "=" + metrics.getValue(m)), m::name);
		}
		metrics.reset();
		assertEquals(0, metrics.getValue(Manageable.ApiMetrics.Metric.CONNECTION_ATTEMPTS));

		Manageable.ApiInfo info = service.info();
		assertTrue(info.getApiVersion().startsWith("JAVA API --/"), info.getApiVersion());
		assertTrue(info.getApiBuildDate().startsWith("JAVA API --/"), info.getApiBuildDate());
		assertEquals("--", info.getApiImplementationVendor());
		assertNotNull(info.getApiUserId());
	}

	@Test
	void transportSecurityAndCompressionReachTheSession() {
		service = MessagingService.builder(ConfigurationProfile.V1)
				.fromProperties(properties(PORT, "alice", "secret"))
				.withTransportSecurityStrategy(TransportSecurityStrategy.TLS.create()
						.withoutCertificateValidation()
						.withExcludedProtocols(TransportSecurityStrategy.TLS.SecureProtocols.TLSv1_1))
				.withMessageCompression(7)
				.build();
		ClientSession session = ((MessagingServiceInternalView) service).getClientSession();
		assertEquals(Boolean.FALSE, session.getProperty("SSL_VALIDATE_CERTIFICATE"));
		assertEquals("TLSv1.1", session.getProperty("SSL_EXCLUDED_PROTOCOLS"));
		assertEquals(7, session.getProperty("ClientChannelProperties_CompressionLevel"));
		assertEquals("alice", session.getProperty("username"));
	}
}
