// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.Message;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.User_Cos;

import java.nio.ByteBuffer;

/**
 * A typed message: it wraps a {@link JCSMPGenericXMLMessage}, which holds all its state, and delegates to it.
 */
public class MessageImpl implements Message {

	/** the wrapped message; the typed subclasses read and write its payload */
	protected final JCSMPGenericXMLMessage wrapped;

	protected MessageImpl(JCSMPGenericXMLMessage wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * An independent copy of a message (headers, user properties, payload; not the sender's correlation key,
	 * which never leaves the sender), wrapped in the same kind as the original; a bare generic message gives
	 * a {@link BytesMessageImpl}.
	 */
	public static MessageImpl copyOf(BytesXMLMessage original) {
		JCSMPGenericXMLMessage source;
		if (original instanceof MessageImpl) {
			source = ((MessageImpl) original).wrapped;
		} else if (original instanceof JCSMPGenericXMLMessage) {
			source = (JCSMPGenericXMLMessage) original;
		} else {
			throw new IllegalArgumentException("Not supported message type: " + original.getClass());
		}
		JCSMPGenericXMLMessage copy = new JCSMPGenericXMLMessage(source);
		copy.setCorrelationKey(null);
		if (original instanceof TextMessageImpl) {
			return new TextMessageImpl(copy);
		} else if (original instanceof MapMessageImpl) {
			return new MapMessageImpl(copy);
		}
		return new BytesMessageImpl(copy);
	}

	public JCSMPGenericXMLMessage getWrappedMessage() {
		return wrapped;
	}

	@Override
	public void ackMessage() {
		wrapped.ackMessage();
	}

	@Override
	public void settle(Outcome outcome) {
		wrapped.settle(outcome);
	}

	@Override
	public boolean getRedelivered() {
		return wrapped.getRedelivered();
	}

	@Override
	public Destination getDestination() {
		return wrapped.getDestination();
	}

	@Override
	public ReplicationGroupMessageId getReplicationGroupMessageId() {
		return wrapped.getReplicationGroupMessageId();
	}

	@Override
	public DeliveryMode getDeliveryMode() {
		return wrapped.getDeliveryMode();
	}

	@Override
	public void setDeliveryMode(DeliveryMode mode) {
		wrapped.setDeliveryMode(mode);
	}

	@Override
	public void setSenderId(String senderId) {
		wrapped.setSenderId(senderId);
	}

	@Override
	public void setElidingEligible(boolean elidingEligible) {
		wrapped.setElidingEligible(elidingEligible);
	}

	@Override
	public int getPriority() {
		return wrapped.getPriority();
	}

	@Override
	public void setPriority(int priority) {
		wrapped.setPriority(priority);
	}

	@Override
	public void setTimeToLive(long timeToLive) {
		wrapped.setTimeToLive(timeToLive);
	}

	@Override
	public long getExpiration() {
		return wrapped.getExpiration();
	}

	@Override
	public void setExpiration(long expiration) {
		wrapped.setExpiration(expiration);
	}

	@Override
	public void setDMQEligible(boolean dmqEligible) {
		wrapped.setDMQEligible(dmqEligible);
	}

	@Override
	public void setAckImmediately(boolean ackImmediately) {
		wrapped.setAckImmediately(ackImmediately);
	}

	@Override
	public String getApplicationMessageType() {
		return wrapped.getApplicationMessageType();
	}

	@Override
	public void setApplicationMessageType(String applicationMessageType) {
		wrapped.setApplicationMessageType(applicationMessageType);
	}

	@Override
	public String getApplicationMessageId() {
		return wrapped.getApplicationMessageId();
	}

	@Override
	public void setApplicationMessageId(String applicationMessageId) {
		wrapped.setApplicationMessageId(applicationMessageId);
	}

	@Override
	public String getHTTPContentType() {
		return wrapped.getHTTPContentType();
	}

	@Override
	public void setHTTPContentType(String contentType) {
		wrapped.setHTTPContentType(contentType);
	}

	@Override
	public String getHTTPContentEncoding() {
		return wrapped.getHTTPContentEncoding();
	}

	@Override
	public void setHTTPContentEncoding(String contentEncoding) {
		wrapped.setHTTPContentEncoding(contentEncoding);
	}

	@Override
	public String getCorrelationId() {
		return wrapped.getCorrelationId();
	}

	@Override
	public void setCorrelationId(String correlationId) {
		wrapped.setCorrelationId(correlationId);
	}

	@Override
	public Object getCorrelationKey() {
		return wrapped.getCorrelationKey();
	}

	@Override
	public void setCorrelationKey(Object correlationKey) {
		wrapped.setCorrelationKey(correlationKey);
	}

	@Override
	public Long getSequenceNumber() {
		return wrapped.getSequenceNumber();
	}

	@Override
	public void setSequenceNumber(long sequenceNumber) {
		wrapped.setSequenceNumber(sequenceNumber);
	}

	@Override
	public void setCos(User_Cos cos) {
		wrapped.setCos(cos);
	}

	@Override
	public SDTMap getProperties() {
		return wrapped.getProperties();
	}

	@Override
	public void setProperties(SDTMap properties) {
		wrapped.setProperties(properties);
	}

	@Override
	public boolean hasAttachment() {
		return wrapped.hasAttachment();
	}

	@Override
	public ByteBuffer getAttachmentByteBuffer() {
		return wrapped.getAttachmentByteBuffer();
	}

	@Override
	public int getAttachmentContentLength() {
		return wrapped.getAttachmentContentLength();
	}

	@Override
	public boolean hasContent() {
		return wrapped.hasContent();
	}

	@Override
	public int getContentLength() {
		return wrapped.getContentLength();
	}

	@Override
	public String dump(int flags) {
		return wrapped.dump(flags);
	}

	@Override
	public byte[] getBytes() {
		return wrapped.getBytes();
	}
}
