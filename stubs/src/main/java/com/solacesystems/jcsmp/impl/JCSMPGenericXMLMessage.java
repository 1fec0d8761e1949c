// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.User_Cos;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * The message every typed message wraps: headers, user properties and the payload, which is either an
 * attachment (bytes, or UTF-8 text) or a map. The broker fills the delivery headers and the settlement
 * handler of the copies it delivers through the public hooks.
 */
public class JCSMPGenericXMLMessage implements BytesXMLMessage {

	private DeliveryMode deliveryMode = DeliveryMode.DIRECT;
	private Destination destination;
	private boolean redelivered;
	private int deliveryCount;
	private ReplicationGroupMessageId replicationGroupMessageId;
	private String senderId;
	private boolean elidingEligible;
	private int priority = -1;
	private long timeToLive;
	private long expiration;
	private boolean dmqEligible;
	private boolean ackImmediately;
	private String applicationMessageType;
	private String applicationMessageId;
	private String httpContentType;
	private String httpContentEncoding;
	private String correlationId;
	private Object correlationKey;
	private Long sequenceNumber;
	private User_Cos cos = User_Cos.USER_COS_1;
	private SDTMap properties;
	/** the payload when it is bytes or text; read and written by the typed messages of this package */
	byte[] attachment;
	/** the payload when it is a map */
	SDTMap map;
	private volatile Consumer<Outcome> settlementHandler;

	/** The arguments are sizing hints of a buffer-based message; this one keeps its payload on the heap. */
	public JCSMPGenericXMLMessage(int initialSize, boolean useDirectBuffers) {
	}

	/** An independent copy of the source: its headers, a copy of its user properties and payload; no settlement handler. */
	protected JCSMPGenericXMLMessage(JCSMPGenericXMLMessage source) {
		this.deliveryMode = source.deliveryMode;
		this.destination = source.destination;
		this.redelivered = source.redelivered;
		this.deliveryCount = source.deliveryCount;
		this.replicationGroupMessageId = source.replicationGroupMessageId;
		this.senderId = source.senderId;
		this.elidingEligible = source.elidingEligible;
		this.priority = source.priority;
		this.timeToLive = source.timeToLive;
		this.expiration = source.expiration;
		this.dmqEligible = source.dmqEligible;
		this.ackImmediately = source.ackImmediately;
		this.applicationMessageType = source.applicationMessageType;
		this.applicationMessageId = source.applicationMessageId;
		this.httpContentType = source.httpContentType;
		this.httpContentEncoding = source.httpContentEncoding;
		this.correlationId = source.correlationId;
		this.correlationKey = source.correlationKey;
		this.sequenceNumber = source.sequenceNumber;
		this.cos = source.cos;
		this.properties = source.properties == null ? null : new MapImpl(source.properties);
		this.attachment = source.attachment == null ? null : source.attachment.clone();
		this.map = source.map == null ? null : new MapImpl(source.map);
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public void setRedelivered(boolean redelivered) {
		this.redelivered = redelivered;
	}

	public void setDeliveryCount(int deliveryCount) {
		this.deliveryCount = deliveryCount;
	}

	public void setReplicationGroupMessageId(ReplicationGroupMessageId replicationGroupMessageId) {
		this.replicationGroupMessageId = replicationGroupMessageId;
	}

	/** Receives the outcome when the message is acknowledged or settled. */
	public void setSettlementHandler(Consumer<Outcome> settlementHandler) {
		this.settlementHandler = settlementHandler;
	}

	@Override
	public void ackMessage() {
		settle(Outcome.ACCEPTED);
	}

	@Override
	public void settle(Outcome outcome) {
		Consumer<Outcome> handler = settlementHandler;
		if (handler != null) {
			handler.accept(outcome);
		}
	}

	@Override
	public boolean getRedelivered() {
		return redelivered;
	}

	@Override
	public Destination getDestination() {
		return destination;
	}

	@Override
	public ReplicationGroupMessageId getReplicationGroupMessageId() {
		return replicationGroupMessageId;
	}

	@Override
	public DeliveryMode getDeliveryMode() {
		return deliveryMode;
	}

	@Override
	public void setDeliveryMode(DeliveryMode deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	@Override
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	@Override
	public void setElidingEligible(boolean elidingEligible) {
		this.elidingEligible = elidingEligible;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	@Override
	public long getExpiration() {
		return expiration;
	}

	@Override
	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	@Override
	public void setDMQEligible(boolean dmqEligible) {
		this.dmqEligible = dmqEligible;
	}

	@Override
	public void setAckImmediately(boolean ackImmediately) {
		this.ackImmediately = ackImmediately;
	}

	@Override
	public String getApplicationMessageType() {
		return applicationMessageType;
	}

	@Override
	public void setApplicationMessageType(String applicationMessageType) {
		this.applicationMessageType = applicationMessageType;
	}

	@Override
	public String getApplicationMessageId() {
		return applicationMessageId;
	}

	@Override
	public void setApplicationMessageId(String applicationMessageId) {
		this.applicationMessageId = applicationMessageId;
	}

	@Override
	public String getHTTPContentType() {
		return httpContentType;
	}

	@Override
	public void setHTTPContentType(String contentType) {
		this.httpContentType = contentType;
	}

	@Override
	public String getHTTPContentEncoding() {
		return httpContentEncoding;
	}

	@Override
	public void setHTTPContentEncoding(String contentEncoding) {
		this.httpContentEncoding = contentEncoding;
	}

	@Override
	public String getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	@Override
	public Object getCorrelationKey() {
		return correlationKey;
	}

	@Override
	public void setCorrelationKey(Object correlationKey) {
		this.correlationKey = correlationKey;
	}

	@Override
	public Long getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public void setCos(User_Cos cos) {
		this.cos = cos;
	}

	@Override
	public SDTMap getProperties() {
		return properties;
	}

	@Override
	public void setProperties(SDTMap properties) {
		this.properties = properties;
	}

	@Override
	public boolean hasAttachment() {
		return attachment != null || map != null;
	}

	@Override
	public ByteBuffer getAttachmentByteBuffer() {
		return attachment == null ? null : ByteBuffer.wrap(attachment.clone());
	}

	@Override
	public int getAttachmentContentLength() {
		if (attachment != null) {
			return attachment.length;
		}
		// A map payload is measured by the UTF-8 length of its text form, whereas JCSMP counts the
		// bytes of the map's structured-data encoding, so the two lengths can differ for the same
		// map.
		return map == null ? 0 : map.toString().getBytes(StandardCharsets.UTF_8).length;
	}

	/** Payloads travel as attachments only, so there is never binary content. */
	@Override
	public boolean hasContent() {
		return false;
	}

	@Override
	public int getContentLength() {
		return 0;
	}

	@Override
	public byte[] getBytes() {
		// This stub always returns null, whereas JCSMP returns the bytes of the message's binary
		// content part.
		return null;
	}

	/** The flags select nothing here: the dump always holds every header that is set, the user properties and the payload. */
	@Override
	public String dump(int flags) {
		StringBuilder sb = new StringBuilder();
		line(sb, "Destination", destination == null ? null : destination.getName());
		line(sb, "Delivery Mode", deliveryMode);
		line(sb, "Priority", priority < 0 ? null : priority);
		line(sb, "Class Of Service", cos);
		line(sb, "Sender Id", senderId);
		line(sb, "Sequence Number", sequenceNumber);
		line(sb, "Correlation Id", correlationId);
		line(sb, "Application Message Id", applicationMessageId);
		line(sb, "Application Message Type", applicationMessageType);
		line(sb, "HTTP Content Type", httpContentType);
		line(sb, "HTTP Content Encoding", httpContentEncoding);
		line(sb, "Time To Live", timeToLive == 0 ? null : timeToLive);
		line(sb, "Expiration", expiration == 0 ? null : expiration);
		line(sb, "DMQ Eligible", dmqEligible ? "true" : null);
		line(sb, "Eliding Eligible", elidingEligible ? "true" : null);
		line(sb, "Ack Immediately", ackImmediately ? "true" : null);
		line(sb, "Redelivered", redelivered ? "true" : null);
		line(sb, "Delivery Count", deliveryCount == 0 ? null : deliveryCount);
		line(sb, "Replication Group Message Id", replicationGroupMessageId);
		line(sb, "User Property Map", properties == null || properties.isEmpty() ? null : properties);
		line(sb, "Map Attachment", map);
		if (attachment != null) {
			line(sb, "Binary Attachment", "len=" + attachment.length);
			for (int i = 0; i < attachment.length; i += 16) {
				StringBuilder hex = new StringBuilder("  ");
				StringBuilder text = new StringBuilder();
				for (int j = i; j < Math.min(i + 16, attachment.length); j++) {
					hex.append(String.format("%02x ", attachment[j]));
					text.append(attachment[j] >= 0x20 && attachment[j] < 0x7f ? (char) attachment[j] : '.');
				}
				sb.append(String.format("%-52s%s%n", hex, text));
			}
		}
		return sb.toString();
	}

	private static void line(StringBuilder sb, String label, Object value) {
		if (value != null) {
			sb.append(String.format("%-32s%s%n", label + ":", value));
		}
	}
}
