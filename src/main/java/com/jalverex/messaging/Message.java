package com.jalverex.messaging;

import com.jalverex.messaging.trace.propagation.Baggage;
import com.jalverex.messaging.trace.propagation.MessageTracingSupport;
import com.jalverex.messaging.trace.propagation.TraceContext;
import com.jalverex.messaging.trace.propagation.TraceContextSetter;
import com.jalverex.messaging.util.InteroperabilitySupport;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.MapMessage;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.XMLContentMessage;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * The PubSub+ message.
 *
 * If message property is accessed by the {@code Message} which class from is not supported by the {@code MESSAGE_TYPE}
 * set in properties then method return {@code null}
 *
 */
@ProviderType
public interface Message extends InteroperabilitySupport, Serializable
{
	/**
	 * Gets map of the optional message properties carried alongside message payload.
	 * <p>
	 * If message {@code has no attached properties} then method returns an empty map.
	 * @return map of message properties.
	 */
	Map<String, String> getProperties();

	/**
	 * Checks if message has property keyed {@code propertyName} attached as an optional message property and return
	 * {@code true} if it has one.
	 * <p>
	 * If message {@code has no property} keyed with given {@code propertyName} then method returns {@code false}.
	 * @param propertyName name of the optional property to check.
	 * @return flag indicating if message has optional property carried alongside message payload keyed with
	 * {@code propertyName}.
	 */
	boolean hasProperty(String propertyName);

	/**
	 * Returns  value of the optional message property keyed with {@code propertyName}.
	 * If message {@code has no property} keyed with given {@code propertyName} then method
	 * return {@code null}.
	 * @param propertyName name of the optional property.
	 * @return value of the optional message property keyed with {@code propertyName} or {@code null} if message
	 * {@code has no property} keyed with given {@code propertyName}.
	 */
	String getProperty(String propertyName);

	/**
	 * The method returns message payload as bytes. If message {@code has no payload} then method returns
	 * a number of bytes.
	 * <p>
	 * Message, which can carry payload of any type, can also be accessed as bytes, which basically is a array let
	 * developer develop business logic executed by the consumers of constantly varying messages.
	 * <p>If message attachment is not a matter of format then casting message instance to {@code MESSAGE_TYPE} found
	 * in message properties and using its {@code payload accessors} is advised.
	 * @return bytes array
	 */
	byte[] getPayloadAsBytes();

	/**
	 * The method returns message payload as {@code String}.
	 * <p>
	 * Message, which can carry payload of any type, can also be accessed as {@code String}, which basically is bytes
	 * let developer develop business logic executed by the consumers of constantly varying messages.
	 * <p>If message attachment is not a matter of format then casting message instance to {@code MESSAGE_TYPE} found
	 * in message properties and using its {@code payload accessors} is advised.
	 * @return {@code String} value of message payload or empty value.
	 */
	String getPayloadAsString();

	/**
	 * Returns the correlation ID associated to the message or {@code null} if no correlation ID is set.
	 * @return correlation ID associated to the message or {@code null} if no correlation ID is set.
	 */
	String getCorrelationId();

	/**
	 * Returns the correlation key associated to the message or {@code null} if no correlation key is set.
	 *
	 * <pre>
	 *    Note: This allows applications to associate a complex correlation implementation with a message. This
	 *    could be a reference to a buffer, or complex multi-layered correlation. It is not sent with the message to
	 *    the host it is a client only correlator. It allows full control and flexibility for applications on how
	 *    they correlate messages.  Where you need to convey correlation data to third party systems the correlation Id
	 *    should be used.
	 * </pre>
	 *
	 * @return correlation key associated to the message or {@code null} if no correlation key is set.
	 */
	Object getCorrelationKey();

	/**
	 * Returns expiration time set by publisher or system which injected message to event broker
	 * which is UTC message expiration time in milliseconds since January 1, 1970 UTC.
	 * If message has no expiration time this method returns {@code 0}
	 * @return UTC message expiration time in milliseconds since January 1, 1970 UTC.
	 */
	long getExpiration();

	/**
	 * Returns message sequence number. If message has no the sequence number then
	 * {@code -1} is returned.
	 * @return message sequence number
	 */
	long getSequenceNumber();

	/**
	 * Returns message priority. If message has no the priority then {@code 0} is returned
	 * @return message priority
	 */
	int getPriority();

	/**
	 * Evaluates is message has attached payload.
	 *
	 * @return {@code true} if this message has attached payload, {@code false} otherwise.
	 */
	boolean hasContent();

	/**
	 * Gets the application message id. If the application message id is not set then
	 * {@code null} is returned.
	 * @return application message id
	 */
	String getApplicationMessageId();

	/**
	 * Gets the application message type. If the application message type is not set then
	 * {@code null} is returned.
	 * @return application message type
	 */
	String getApplicationMessageType();

	/**
	 * Returns content of the message in a human readable format.
	 * Example result:
	 * <pre>
	 * ----   Solace Message Dump (4) (Direct) ----
	 * Destination:            Topic 't/demo'
	 * Class of Service:       2
	 * Binary Metadata:        82 bytes
	 * Binary Attachment:      9 bytes
	 * ----- Raw Attachment ----
	 * 09 00 00 00 03 01 f6 01  02 c1
	 * 0a,...
	 * ----- End of Solace Message Dump ----
	 * </pre>
	 *
	 * @return content of the message in a human readable format
	 */
	String dump();

	/**
	 * General PubSub+ message implementation wrapping RawMessage supporting multiple types of payload. The subclass
	 * choice depends on transport protocol (SMF/MQTT and REST) chosen by developer while application service
	 * communication API got configured and application logic developed using mainly subscriber.
	 * <p>
	 * To simplify development failover processing which depending on failover type occurring during application
	 * execution can process message from Direct or Persisted receivers hiding implementation details
	 * and letting developer develop business logic executed by the consumers of
	 * various types of persistent mechanisms from queue provided by event broker.
	 * <p>One powerful feature of PubSub+ is its support for INTEROPERABILITY. So even with the great flexibility
	 * provided by PubSub+ API there are times when an application using an API needs to communicate with an
	 * application using a different API - it may be that the existing applications were built on a different API, or
	 * certain characteristics of the other APIs make them more suitable for some task in a particular project.
	 * Use of this feature is done through programmatic access by using {@link RestInteroperabilitySupport}.
	 */
	@Internal
	@ProviderType
	class SolaceMessageImpl implements Message, MessageTracingSupport
	{
		/**
		 * serialVersionUID for serialization framework
		 */
		private static final long serialVersionUID = 8994429587490021533L;
		//TODO - Java serialization is default serialization for now
		/**
		 * RawMessage
		 */
		protected final transient BytesXMLMessage solaceMessage;

		/**
		 * Empty string for special handling of dummy payload.
		 * <p>
		 * see {@link #getPayloadAsString}
		 */
		private static final String EMPTY_STRING = "";

		/**
		 * RestInteroperabilitySupport
		 */
		private final RestInteroperabilitySupport restInteroperabilitySupport;

		/**
		 * No-sequence-number default value
		 */
		private static final long NO_LONG_VALUE = -1L;

		/**
		 * logger
		 */
		private static final Log logger = LogFactory.getLog(SolaceMessageImpl.class);

		//No payload indicator.
		// hide really dummy payload from developers.
		private static final byte[] ZERO_BYTES = new byte[0];

		/**
		 * Wraps a JCSMP message and adds nothing to it. Each accessor reads the wrapped message on
		 * every call, so later changes to that message show through this wrapper.
		 */
		protected SolaceMessageImpl(final BytesXMLMessage solaceMessage)
		{
			// A null message is refused here, so none of the accessors below check solaceMessage
			// for null.
			Validation.nullIllegal(solaceMessage, "Message can't be null");
			this.solaceMessage = solaceMessage;
			// The REST view is an inner instance tied to this wrapper. It reads the HTTP content
			// type and encoding from solaceMessage on each call rather than keeping copies.
			this.restInteroperabilitySupport = new RestInteroperabilitySupportImpl();
		}

		@Override
		public String toString()
		{
			return "MessageImpl{solaceMessage=" + solaceMessage + '}';
		}

		@Override
		public Map<String, String> getProperties()
		{
			// Builds a new HashMap on each call, so edits to the result never reach the message. A
			// null or empty property map gives an empty map, not null.
			return toMap(solaceMessage.getProperties());
		}

		@Override
		public boolean hasProperty(final String propertyName)
		{
			Validation.nullIllegal(propertyName, "'null' is an illegal property name value.");
			// The property map may be null when nothing is attached. That case counts as "absent",
			// which keeps containsKey from being called on null.
			if (solaceMessage.getProperties() == null)
			{
				return false;
			}
			return solaceMessage.getProperties().containsKey(propertyName);
		}

		@Override
		public String getProperty(final String propertyName)
		{
			Validation.nullIllegal(propertyName, "'null' is an illegal property name value.");
			// A null property map or any exception from getString ends as null, the same result as
			// a missing key. Callers cannot tell a missing key from an unreadable one.
			try
			{
				return solaceMessage.getProperties().getString(propertyName);
			}
			catch (Exception e)
			{
				//property not found::
				return null;
			}
		}

		/**
		 * Takes bytes from the typed attachment when there is one, and otherwise from the binary
		 * content. A message that carries both is refused.
		 */
		@Override
		public byte[] getPayloadAsBytes()
		{
			// Non-empty content together with an attachment means there is no single payload.
			// Throw rather than pick one of them.
			if (solaceMessage.getContentLength() > 0 && solaceMessage.hasAttachment())
			{//MESSAGE_TYPE violation in message implies multiple payload set on message by developer
				throw new PubSubPlusClientException("multiple payloads");
			}

			if (solaceMessage.hasAttachment())
			{
				// Text is encoded as UTF-8, so "hi" becomes the two bytes 0x68 0x69. A null text
				// gives an empty array, not null.
				if (solaceMessage instanceof TextMessage)
				{
					final String stringPayload = ((TextMessage)solaceMessage).getText();
					if (stringPayload != null)
					{
						return stringPayload.getBytes(StandardCharsets.UTF_8);
					}
					else
					{
						return ZERO_BYTES;
					}
				}
				else if (solaceMessage instanceof XMLContentMessage)
				{
					// XML content comes from the attachment buffer's array. A missing buffer gives
					// an empty array.
					return ((XMLContentMessage)solaceMessage).getAttachmentByteBuffer() == null ? ZERO_BYTES :
							((XMLContentMessage)solaceMessage).getAttachmentByteBuffer().array();
				}
				else if (solaceMessage instanceof BytesMessage)
				{
					// Returned as getData() gives it, with no null mapping. The string accessor
					// below does map null to "".
					return ((BytesMessage)solaceMessage).getData();
				}
				else if (solaceMessage instanceof MapMessage)
				{
					// A map payload has no byte form here. The result is an empty array even when
					// the map holds entries.
					return ZERO_BYTES;
				}
				else
				{
					// Any other message type falls back to the generic attachment buffer, and a
					// missing buffer again gives an empty array.
					return solaceMessage.getAttachmentByteBuffer() == null ? ZERO_BYTES : solaceMessage
							.getAttachmentByteBuffer().array();
				}
			}
			// With no attachment the binary content is returned unchanged.
			return solaceMessage.getBytes();
		}

		@Override
		public String getPayloadAsString()
		{
			// This uses the same both-payloads rule as getPayloadAsBytes, but here content is
			// tested with hasContent() rather than a length check.
			if (solaceMessage.hasContent() && solaceMessage.hasAttachment())
			{//MESSAGE_TYPE violation in message implies multiple payload set on message by developer
				throw new PubSubPlusClientException("multiple payloads");
			}

			if (solaceMessage.hasAttachment())
			{
				if (solaceMessage instanceof TextMessage)
				{
					// A null text is returned as null here, while the byte accessor turns it into
					// an empty array.
					return ((TextMessage)solaceMessage).getText();
				}
				else if	(solaceMessage instanceof XMLContentMessage)
				{
					// Decoded as UTF-8. A missing buffer gives "".
					return ((XMLContentMessage)solaceMessage).getAttachmentByteBuffer() == null
							? EMPTY_STRING : new	String(((XMLContentMessage)solaceMessage)
							.getAttachmentByteBuffer().array(), StandardCharsets.UTF_8);
				}
				else if (solaceMessage instanceof BytesMessage)
				{
					final BytesMessage bytesMessage = (BytesMessage)solaceMessage;
					final byte[] bytesPayload = bytesMessage.getData();
					if (bytesPayload == null)
					{
						return EMPTY_STRING;
					}
					else
					{
						return new String(bytesPayload, StandardCharsets.UTF_8);
					}
				}
				else if (solaceMessage instanceof MapMessage)
				{
					// A map payload is shown through SDTMap.toString(). A null map gives "", and a
					// failing conversion is logged at warn level and also gives "".
					final MapMessage mapMessage = (MapMessage)solaceMessage;
					final SDTMap mapPayload = mapMessage.getMap();
					if (mapPayload == null)
					{
						return EMPTY_STRING;
					}
					else
					{
						try
						{
							return mapPayload.toString();
						}
						catch (Exception e)
						{
							if (logger.isWarnEnabled())
							{
								logger.warn("SDT message PayloadAsString conversion failed.", e);
							}
							return "";
						}
					}
				}
				else
				{
					// Any other message type decodes the generic attachment buffer as UTF-8, or
					// gives "" when there is no buffer.
					return solaceMessage.getAttachmentByteBuffer() == null ? EMPTY_STRING :
							new String(solaceMessage.getAttachmentByteBuffer().array(), StandardCharsets.UTF_8);
				}
			}
			else
			{
				// With no attachment the binary content is decoded as UTF-8. For example, bytes
				// 0x68 0x69 give "hi", and null content gives "".
				final byte[] bytesPayload = solaceMessage.getBytes();
				if (bytesPayload == null)
				{
					return EMPTY_STRING;
				}
				else
				{
					return new String(bytesPayload, StandardCharsets.UTF_8);
				}
			}
		}

		@Override
		public String getCorrelationId()
		{
			return solaceMessage.getCorrelationId();
		}

		@Override
		public Object getCorrelationKey()
		{
			return solaceMessage.getCorrelationKey();
		}

		@Override
		public long getExpiration()
		{
			return solaceMessage.getExpiration();
		}

		@Override
		public long getSequenceNumber()
		{
			// The wrapped sequence number is a boxed Long that can be null. Map null to -1 so the
			// primitive return never unboxes null.
			final Long value = solaceMessage.getSequenceNumber();
			return value != null ? value : NO_LONG_VALUE;
		}

		@Override
		public int getPriority()
		{
			return solaceMessage.getPriority();
		}

		@Override
		public boolean hasContent()
		{
			return solaceMessage.hasContent();
		}

		@Override
		public String getApplicationMessageId()
		{
			return solaceMessage.getApplicationMessageId();
		}

		@Override
		public String getApplicationMessageType()
		{
			return solaceMessage.getApplicationMessageType();
		}

		@Internal
		private Map<String, String> toMap(final SDTMap map)
		{
			final Map<String,String> output = new HashMap<>();
			// A null or empty SDT map still yields a new, empty, modifiable map.
			if (map == null || map.isEmpty())
			{
				return output;
			}
			///////////////////////////////////////////////////////////////
			//FindBugs REC_CATCH_EXCEPTION: GIVE UP
			///////////////////////////////////////////////////////////////
			map.keySet().forEach(k ->
			{
				// A key whose getString call throws is logged and left out, and the remaining keys
				// are still copied. The result can therefore hold fewer entries than the SDT map.
				try
				{
					final String value = map.getString(k);
					output.put(k, value);
				}
				catch (Exception e)
				{
					if (logger.isWarnEnabled())
					{
						logger.warn("SDTMap to java Map conversion failed.", e);
					}
				}
			});
			///////////////////////////////////////////////////////////////
			return output;
		}

		@Override
		public RestInteroperabilitySupport getRestInteroperabilitySupport()
		{
			return restInteroperabilitySupport;
		}

		@Override
		public String dump()
		{
			return solaceMessage.dump(1);
		}

		@Override
		public TraceContextSetter contextSetter()
		{
			// Tracing calls delegate only when the wrapped message itself supports tracing.
			// Otherwise each getter returns null.
			if (solaceMessage instanceof MessageTracingSupport)
			{
				return ((MessageTracingSupport)solaceMessage).contextSetter();
			}
			else
			{
				return null;
			}
		}

		@Override
		public TraceContext transportContext()
		{
			if (solaceMessage instanceof MessageTracingSupport)
			{
				return ((MessageTracingSupport)solaceMessage).transportContext();
			}
			else
			{
				return null;
			}
		}

		@Override
		public TraceContext creationContext()
		{
			if (solaceMessage instanceof MessageTracingSupport)
			{
				return ((MessageTracingSupport)solaceMessage).creationContext();
			}
			else
			{
				return null;
			}
		}

		@Override
		public Baggage baggage()
		{
			if (solaceMessage instanceof MessageTracingSupport)
			{
				return ((MessageTracingSupport)solaceMessage).baggage();
			}
			else
			{
				return null;
			}
		}

		@Override
		public Object getContext()
		{
			if (solaceMessage instanceof MessageTracingSupport)
			{
				return ((MessageTracingSupport)solaceMessage).getContext();
			}
			else
			{
				return null;
			}
		}

		@Override
		public void setContext(final Object context)
		{
			// Without tracing support the context is dropped without notice, and getContext()
			// keeps returning null.
			if (solaceMessage instanceof MessageTracingSupport)
			{
				((MessageTracingSupport)solaceMessage).setContext(context);
			}
		}

		/**
		 * A non-static inner class, so every instance reads the enclosing wrapper's solaceMessage
		 * and cannot exist without it.
		 */
		@Internal
		@ProviderType
		private class RestInteroperabilitySupportImpl implements RestInteroperabilitySupport
		{
			/**
			 * serialVersionUID for serialization frameworks
			 */
			private static final long serialVersionUID = 2263860666621884603L;

			/**
			 * Constructor
			 * <p>
			 * see {@link RestInteroperabilitySupport} and {@link SolaceMessageImpl#getRestInteroperabilitySupport}
			 */
			public RestInteroperabilitySupportImpl()
			{
			}

			@Override
			public String getHTTPContentType()
			{
				return solaceMessage.getHTTPContentType();
			}

			@Override
			public String getHTTPContentEncoding()
			{
				return solaceMessage.getHTTPContentEncoding();
			}

			@Override
			public String toString()
			{
				return "RestInteroperabilitySupport{" +
						"httpContentType='" + solaceMessage.getHTTPContentType() + '\'' +
						", httpContentEncoding='" + solaceMessage.getHTTPContentEncoding() + '\'' +
						'}';
			}
		}
	}

}
