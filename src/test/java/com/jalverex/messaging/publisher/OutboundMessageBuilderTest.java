/*
 * Checks that messages from a connected service's builder carry the headers and user properties
 * set on the builder and read them back through the message getters. Each test gets a fresh
 * service from the TestBroker extension, which disconnects it and stops the broker afterwards. The
 * tests also pin which property keys become typed headers and which stay user properties, how a
 * deep copy differs from its source, and which numbers and payloads are refused.
 */
package com.jalverex.messaging.publisher;

import static com.jalverex.messaging.TestBroker.properties;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.TestBroker;
import com.jalverex.messaging.config.SolaceProperties.MessageProperties;
import com.jalverex.messaging.util.Converter;
import com.jalverex.messaging.util.SolaceSDTMap;
import com.jalverex.messaging.util.SolaceSDTMapToMessageConverter;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Building outbound messages and reading them, and the rules message building rests on. */
class OutboundMessageBuilderTest {

	/**
	 * Turns an integer into the UTF-8 bytes of its decimal text, so 12345 becomes the bytes of
	 * "12345".
	 */
	private static final Converter.ObjectToBytes<Integer> DECIMAL = i -> i.toString().getBytes(UTF_8);

	@RegisterExtension
	final TestBroker broker = new TestBroker(55711);

	private MessagingService service;

	@BeforeEach
	void connect() {
		service = broker.connect();
	}

	@Test
	void buildsMessagesFromEveryPayloadKindAndReadsThemBack() {
		// One builder serves every build below, so its settings are shared; the correlation id in
		// these properties goes to its header, while "region" becomes a user property.
		OutboundMessageBuilder builder = service.messageBuilder()
				.fromProperties(properties(MessageProperties.CORRELATION_ID, "corr-1", "region", "emea"))
				.withProperty("color", "red")
				.withPriority(7)
				.withTimeToLive(60000)
				.withExpiration(1893456000000L)
				.withHTTPContentHeader("text/plain", "gzip")
				.withSenderId("sender-1")
				.withApplicationMessageType("order")
				.withSequenceNumber(42);

		// Properties given to build apply to this message only: "blue" replaces the builder's
		// "red" and the application message id is set.
		OutboundMessage bytes = builder.build("hello".getBytes(UTF_8),
				properties(MessageProperties.APPLICATION_MESSAGE_ID, "id-1", "color", "blue"));
		assertArrayEquals("hello".getBytes(UTF_8), bytes.getPayloadAsBytes());
		assertEquals("hello", bytes.getPayloadAsString());
		// The correlation id is absent here although it came through fromProperties, because its
		// key maps to a typed header.
		assertEquals(Map.of("region", "emea", "color", "blue"), bytes.getProperties());
		assertEquals(7, bytes.getPriority());
		assertEquals(1893456000000L, bytes.getExpiration());
		assertEquals(42, bytes.getSequenceNumber());
		assertEquals("id-1", bytes.getApplicationMessageId());
		assertEquals("order", bytes.getApplicationMessageType());
		assertEquals("corr-1", bytes.getCorrelationId());
		assertEquals("text/plain", bytes.getRestInteroperabilitySupport().getHTTPContentType());
		assertEquals("gzip", bytes.getRestInteroperabilitySupport().getHTTPContentEncoding());
		// Sender id and time to live have no getter checked here, so the dump text is searched for
		// them along with the payload.
		String dump = bytes.dump();
		assertTrue(dump.contains("sender-1") && dump.contains("60000") && dump.contains("hello"), dump);

		// the extended properties of one build stay with that message
		OutboundMessage text = builder.build("hi");
		assertEquals("hi", text.getPayloadAsString());
		assertEquals("red", text.getProperty("color"));
		// The id from the earlier build is gone, while the builder's own "red" is back.
		assertNull(text.getApplicationMessageId());

		assertEquals("12345", builder.build(12345, DECIMAL).getPayloadAsString());

		SDTMap map = new MapImpl();
		map.putString("k", "v");
		OutboundMessage mapMessage = builder.build(new SolaceSDTMap(map), new SolaceSDTMapToMessageConverter());
		// The map payload is checked by its text only; the builder's priority of 7 still holds for
		// this overload.
		assertEquals(map.toString(), mapMessage.getPayloadAsString());
		assertEquals(7, mapMessage.getPriority());
	}

	@Test
	void deepCopyIsIndependentOfTheOriginal() {
		OutboundMessage original = service.messageBuilder().withProperty("color", "red").build("text");
		// Properties given to deepCopy override the source's in the copy only: the copy is green
		// with priority 3, the original stays red with priority -1, the value read when none was
		// set.
		OutboundMessage copy = OutboundMessageBuilder.deepCopy(original, properties("color", "green", MessageProperties.PRIORITY, "3"));
		assertEquals("green", copy.getProperty("color"));
		assertEquals(3, copy.getPriority());
		assertEquals("text", copy.getPayloadAsString());
		assertEquals("red", original.getProperty("color"));
		assertEquals(-1, original.getPriority());
	}

	@Test
	void typedMessageKeysBecomeHeadersAndOtherKeysUserProperties() {
		OutboundMessage m = service.messageBuilder().build(new byte[] {1}, properties(
				MessageProperties.PRIORITY, "9",
				MessageProperties.PERSISTENT_SEQUENCE_NUMBER, "5",
				MessageProperties.APPLICATION_MESSAGE_TYPE, "t",
				"solace.messaging.message.unknown", "u",
				"color", "red"));
		assertEquals(9, m.getPriority());
		assertEquals(5, m.getSequenceNumber());
		assertEquals("t", m.getApplicationMessageType());
		// The unknown key stays a user property even though it shares the message-property prefix.
		assertEquals(Map.of("solace.messaging.message.unknown", "u", "color", "red"), m.getProperties());
		assertFalse(m.hasProperty(MessageProperties.PRIORITY));
	}

	@Test
	void illegalNumbersAndPayloadsAreRefused() {
		OutboundMessageBuilder builder = service.messageBuilder();
		IllegalArgumentException badNumber = assertThrows(IllegalArgumentException.class,
				() -> builder.fromProperties(properties(MessageProperties.PRIORITY, "high")));
		assertTrue(badNumber.getMessage().contains(MessageProperties.PRIORITY), badNumber.getMessage());
		// A fractional time to live and a class of service of 3 are refused when passed to build,
		// not only through fromProperties.
		assertThrows(IllegalArgumentException.class,
				() -> builder.build("x", properties(MessageProperties.PERSISTENT_TIME_TO_LIVE, "1.5")));
		assertThrows(IllegalArgumentException.class,
				() -> builder.build("x", properties(MessageProperties.CLASS_OF_SERVICE, "3")));

		// 256 is refused, while -1 is accepted and reads back as -1.
		assertThrows(IllegalArgumentException.class, () -> builder.withPriority(256));
		assertEquals(-1, builder.withPriority(-1).build("x").getPriority());

		// A null string payload and a null converter are both refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> builder.build((String) null));
		assertThrows(IllegalArgumentException.class, () -> builder.build(1, null));
	}
}
