/*
 * Tests the basic life of a single service against a TestBroker: connecting and disconnecting, the
 * metrics counted for a connect and their reset, the API info, and whether builder settings turn
 * into session properties. The last test never connects; it reads the properties straight from the
 * internal client session.
 */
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Connecting and disconnecting, metrics and info, and the configuration path of the service. */
class MessagingServiceTest {

	@RegisterExtension
	final TestBroker broker = new TestBroker(55601);

	@Test
	void connectsAndDisconnects() {
		// Built but not yet connected, so isConnected starts out false.
		MessagingService service = broker.track(MessagingService.builder(ConfigurationProfile.V1).fromProperties(broker.properties()).build());
		assertFalse(service.isConnected());
		assertTrue(service.connect().isConnected());
		service.disconnect();
		assertFalse(service.isConnected());
	}

	@Test
	void metricsCountTheSessionAndInfoDescribesTheApi() {
		MessagingService service = broker.connect();
		Manageable.ApiMetrics metrics = service.metrics();
		// One connect gives exactly one connection attempt; the reset below brings the count back
		// to zero.
		assertEquals(1, metrics.getValue(Manageable.ApiMetrics.Metric.CONNECTION_ATTEMPTS));
		for (Manageable.ApiMetrics.Metric m : Manageable.ApiMetrics.Metric.values()) {
			// Every metric must appear in toString as name=value with its current value; the
			// message supplier names the failing metric.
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
		// Never connected: the settings are checked only as properties of the session that was
		// built.
		MessagingService service = MessagingService.builder(ConfigurationProfile.V1)
				.fromProperties(broker.properties())
				.withTransportSecurityStrategy(TransportSecurityStrategy.TLS.create()
						.withoutCertificateValidation()
						.withExcludedProtocols(TransportSecurityStrategy.TLS.SecureProtocols.TLSv1_1))
				.withMessageCompression(7)
				.build();
		ClientSession session = ((MessagingServiceInternalView) service).getClientSession();
		// Disabling certificate validation shows as FALSE, the excluded protocol shows under its
		// dotted name, and the compression level passes through unchanged as 7.
		assertEquals(Boolean.FALSE, session.getProperty("SSL_VALIDATE_CERTIFICATE"));
		assertEquals("TLSv1.1", session.getProperty("SSL_EXCLUDED_PROTOCOLS"));
		assertEquals(7, session.getProperty("ClientChannelProperties_CompressionLevel"));
		assertEquals("alice", session.getProperty("username"));
	}
}
