// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import java.nio.ByteBuffer;

/**
 * A message: headers, user properties, a payload and, once received, its acknowledgement. The payload is
 * carried as the attachment; a message never has binary content beside it.
 */
public interface XMLMessage {

	/** How a received guaranteed message is settled. */
	enum Outcome {
		/** processed: the message leaves the queue */
		ACCEPTED,
		/** not processed: the message is redelivered */
		FAILED,
		/** unusable: the message is removed without redelivery */
		REJECTED
	}

	/** Settles a received message as {@link Outcome#ACCEPTED}; on other messages it does nothing. */
	void ackMessage();

	/** Settles a received message; on other messages it does nothing. */
	void settle(Outcome outcome) throws JCSMPException;

	boolean getRedelivered();

	Destination getDestination();

	ReplicationGroupMessageId getReplicationGroupMessageId();

	DeliveryMode getDeliveryMode();

	void setDeliveryMode(DeliveryMode mode);

	void setSenderId(String senderId);

	void setElidingEligible(boolean elidingEligible);

	/** The priority, or -1 when not set. */
	int getPriority();

	void setPriority(int priority);

	void setTimeToLive(long timeToLive);

	/** Epoch milliseconds after which the message expires, or 0 for never. */
	long getExpiration();

	void setExpiration(long expiration);

	void setDMQEligible(boolean dmqEligible);

	void setAckImmediately(boolean ackImmediately);

	String getApplicationMessageType();

	void setApplicationMessageType(String applicationMessageType);

	String getApplicationMessageId();

	void setApplicationMessageId(String applicationMessageId);

	String getHTTPContentType();

	void setHTTPContentType(String contentType);

	String getHTTPContentEncoding();

	void setHTTPContentEncoding(String contentEncoding);

	String getCorrelationId();

	void setCorrelationId(String correlationId);

	/** The sender's own key for this message; it never leaves the sender. */
	Object getCorrelationKey();

	void setCorrelationKey(Object correlationKey);

	/** The sequence number, or null when not set. */
	Long getSequenceNumber();

	void setSequenceNumber(long sequenceNumber);

	void setCos(User_Cos cos);

	/** The user properties, or null when none were set. */
	SDTMap getProperties();

	void setProperties(SDTMap properties);

	boolean hasAttachment();

	/** A fresh buffer over a copy of the attachment, or null when there is none or it is a map. */
	ByteBuffer getAttachmentByteBuffer();

	int getAttachmentContentLength();

	boolean hasContent();

	int getContentLength();

	/** A readable multi-line dump of headers, user properties and payload. */
	String dump(int flags);
}
