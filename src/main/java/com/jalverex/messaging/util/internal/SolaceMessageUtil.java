/*
 * Static helpers that move data between this API's messages and JCSMP messages.
 * addPropertiesToMessage copies configuration onto an outbound XMLMessage in two passes. First,
 * each known typed key sets its matching header, but only when that key has a value. Second, each
 * untyped entry is added to the message's custom properties map as a string. getSolaceMessage
 * unwraps the BytesXMLMessage held by a SolaceMessageImpl by reading its private field through
 * reflection. The class keeps no state beyond a logger and cannot be instantiated.
 */
package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.Message;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.TypedProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.User_Cos;
import com.solacesystems.jcsmp.XMLMessage;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

@Internal
@ProviderType
public class SolaceMessageUtil {

    private static final Log logger = LogFactory.getLog(SolaceMessageUtil.class);

    private SolaceMessageUtil(){

    }

    /**
     * Utility for adding configuration properties to the outbound message
     * Adds predefined properties and arbitrary custom properties to the message
     * @param message the message to which the properties should be added
     * @param configurationProperties message properties to be added to a message
     * @throws IllegalArgumentException if any of the passed parameters is invalid
     */


    public static void addPropertiesToMessage(XMLMessage message, TypedProperties.ConfigurationProperties configurationProperties) {

        // Both arguments are checked before any header is touched, so a null argument throws
        // IllegalArgumentException and leaves the message unchanged.
        Validation.nullIllegal(message, "'null' is an illegal message value.");
        Validation.nullIllegal(configurationProperties, "'null' is an illegal configurationProperties value.");

        final TypedProperties typed = configurationProperties.getTypedProperties();

        /*Add typed properties */
        final Boolean elidingEligible = typed.getBooleanProperty("solace.messaging.message.eliding-eligible");
        // Each typed property is applied only when its getter returns non-null. A null leaves
        // whatever value the message already had, so absent keys never clear existing headers.
        if (null != elidingEligible) {
            message.setElidingEligible(elidingEligible);
        }

        final Integer priority = typed.getIntegerProperty("solace.messaging.message.priority");
        if (priority != null) {
            message.setPriority(priority);
        }

        final String senderId = typed.getProperty("solace.messaging.message.sender-id");
        if (senderId != null) {
            message.setSenderId(senderId);
        }

        final Long ttl = typed.getLongProperty("solace.messaging.message.persistent.time-to-live");
        if (ttl != null) {
            message.setTimeToLive(ttl);
        }

        final Long expiration = typed.getLongProperty("solace.messaging.message.persistent.expiration");
        if (expiration != null) {
            message.setExpiration(expiration);
        }

        final Boolean dmqEligible = typed.getBooleanProperty("solace.messaging.message.persistent.dmq-eligible");
        if (dmqEligible != null) {
            message.setDMQEligible(dmqEligible);
        }

        final Boolean ackImmediately = typed.getBooleanProperty("solace.messaging.message.persistent.ack-immediately");
        if (ackImmediately != null) {
            message.setAckImmediately(ackImmediately);
        }

        final String appType = typed.getProperty("solace.messaging.message.application-message-type");
        if (appType != null) {
            message.setApplicationMessageType(appType);
        }

        final String appId = typed.getProperty("solace.messaging.message.application-message-id");
        if (appId != null) {
            message.setApplicationMessageId(appId);
        }

        final String contentEncoding = typed.getProperty("solace.messaging.message.http-encoding");
        if (contentEncoding != null) {
            message.setHTTPContentEncoding(contentEncoding);
        }

        final String contentType = typed.getProperty("solace.messaging.message.http-content");
        if (contentType != null) {
            message.setHTTPContentType(contentType);
        }

        final String correlationId = typed.getProperty("solace.messaging.message.correlation-id");
        if (correlationId != null) {
            message.setCorrelationId(correlationId);
        }

        final Long sequenceNumber = typed.getLongProperty("solace.messaging.message.persistent.sequence-number");
        if (sequenceNumber != null) {
            message.setSequenceNumber(sequenceNumber);
        }

        final Integer cosValueProp = typed.getIntegerProperty("solace.messaging.message.class-of-service");
        if (cosValueProp != null) {
            int cosValue = cosValueProp;
            // Valid values run from 0 to one less than the number of User_Cos constants, so the
            // integer indexes straight into values(). For example, 0 selects the first constant,
            // while -1 or a value equal to the constant count throws. Headers set earlier in this
            // method stay applied when that happens.
            if (cosValue < 0 || cosValue > User_Cos.values().length-1) {
                throw new IllegalArgumentException("Class Of Service value out of range [0:2]");
            }
            message.setCos(User_Cos.values()[cosValue]);
        }
        /* Add all properties */
        final Properties untyped = configurationProperties.getUntypedProperties();
        final Set<?> keys = untyped.keySet();
        // With no untyped keys the method stops here, so no empty properties map is created on the
        // message.
        if (!keys.isEmpty()) {
            // An existing map is reused rather than replaced, so custom properties already on the
            // message stay alongside the new ones.
            if(null == message.getProperties()){
                message.setProperties(new MapImpl());
            }
            final SDTMap customPropertiesHolder = message.getProperties();
            untyped.forEach(
                    (k,v) -> {
                        // Each entry is stored as key.toString() mapped to value.toString(). If
                        // storing one entry fails, the failure is logged at warn level with its
                        // key and value and the loop moves on, so one bad entry does not stop the
                        // rest.
                        try {
                            try {
                                if (k != null && v != null) {
                                    customPropertiesHolder.putString(k.toString(), v.toString());
                                }
                            } catch (Exception e) {
                                if (logger.isWarnEnabled()) {
                                    logger.warn("Problem with adding custom property to a message, key=" + k + ", value=" + v, e);
                                }
                            }
                        } catch (Exception e) {
                            if (logger.isWarnEnabled()) {
                                logger.warn("Problem with adding custom property to a message", e);
                            }
                        }
                    }
            );
            message.setProperties(customPropertiesHolder);
        }

    }

    /**
     * @param message message wrapper to extract internal message instance
     * @return internal message instance
     * @throws PubSubPlusClientException if caller passes illegal message implementation
     */
    public static BytesXMLMessage getSolaceMessage(Message message) {
        // Only SolaceMessageImpl instances carry a wrapped JCSMP message. Null throws
        // IllegalArgumentException, and any other Message implementation throws
        // PubSubPlusClientException.
        Validation.nullIllegal(message, "'null' is an illegal message value.");
        if(!(message instanceof Message.SolaceMessageImpl)){
            throw new PubSubPlusClientException("Unsupported Message type");
        }
        Field solaceMessageField = null;
        try {
            // The wrapped message is read by reflection from the private field named
            // solaceMessage. Access is opened just for this read and closed again in finally. A
            // missing field or refused access is rethrown as PubSubPlusClientException with the
            // cause attached.
            solaceMessageField = Message.SolaceMessageImpl.class.getDeclaredField("solaceMessage");
            solaceMessageField.setAccessible(true);
            return (BytesXMLMessage) solaceMessageField.get(message);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new PubSubPlusClientException("Failed to retrieve internal message", e);
        } finally {
            solaceMessageField.setAccessible(false);
        }
    }


}
