package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.util.TypedProperties;
import com.solacesystems.jcsmp.impl.JCSMPGenericXMLMessage;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The header defaults and user properties a message builder gives every message it builds. Each
 * message is built on an independent {@link #copyTemplate copy}.
 */
@Internal
@ProviderType
public class OutboundMessageTemplate extends JCSMPGenericXMLMessage {

    /**
     * Prefix of the API's own property names, which can't be used as user property names.
     */
    private static final String RESERVED_PREFIX = "solace.messaging.";

    protected OutboundMessageTemplate(int initialBufferSize, boolean useDirectBuffers) {
        super(initialBufferSize, useDirectBuffers);
    }

    private OutboundMessageTemplate(OutboundMessageTemplate source) {
        super(source);
        setApplicationMessageId(null);
    }

    /**
     * @param template template to copy
     * @return a deep copy of the template's headers and user properties, without its application
     * message id
     */
    public static OutboundMessageTemplate copyTemplate(OutboundMessageTemplate template) {
        Validation.nullIllegal(template, "'null' is an illegal template value.");
        return new OutboundMessageTemplate(template);
    }

    /**
     * Applies typed message properties as headers and untyped ones as user properties.
     *
     * @param configurationProperties properties to apply
     * @throws IllegalArgumentException if a property value is illegal
     */
    public void setProperties(TypedProperties.ConfigurationProperties configurationProperties) {
        SolaceMessageUtil.addPropertiesToMessage(this, configurationProperties);
    }

    /**
     * Adds a user property.
     *
     * @param key   property name
     * @param value property value
     * @throws IllegalArgumentException if key or value is null, or the key is a reserved name
     */
    public void setProperty(String key, String value) {
        Validation.nullIllegal(key, "'null' is an illegal property name value.");
        Validation.nullIllegal(value, "'null' is an illegal property value.");
        if (key.startsWith(RESERVED_PREFIX)) {
            throw new IllegalArgumentException("Property name " + key + " is reserved");
        }
        if (getProperties() == null) {
            setProperties(new MapImpl());
        }
        getProperties().putString(key, value);
    }

    /**
     * @param senderId identifier of the sending application
     * @throws IllegalArgumentException if senderId is null or empty
     */
    public void setSenderID(String senderId) {
        Validation.nullOrEmptyIllegal(senderId, "'null' or empty is an illegal sender id value.");
        setSenderId(senderId);
    }

    /**
     * @throws IllegalArgumentException if the expiration is negative
     */
    @Override
    public void setExpiration(long expiration) {
        Validation.smallerThanNumbersIllegal(0L, expiration, "Expiration can't be negative");
        super.setExpiration(expiration);
    }

    /**
     * @throws IllegalArgumentException if the time to live is negative
     */
    @Override
    public void setTimeToLive(long timeToLive) {
        Validation.smallerThanNumbersIllegal(0L, timeToLive, "Time to live can't be negative");
        super.setTimeToLive(timeToLive);
    }
}
