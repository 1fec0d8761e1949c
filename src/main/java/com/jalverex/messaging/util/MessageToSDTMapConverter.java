/*
 * Turns a received message into a SolaceSDTMap by wrapping the map carried by a map message. Any
 * other message type is refused with an incompatible-message exception.
 */
package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.internal.SolaceTypeConverter;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.MapMessage;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides conversion of a message into {@link SolaceSDTMap}.
 */
@ProviderType
public class MessageToSDTMapConverter implements SolaceTypeConverter.MessageToSolaceType<SolaceSDTMap>, Converter.BytesToObject<SolaceSDTMap> {

    @Override
    public SolaceSDTMap convert(final byte[] src) throws PubSubPlusClientException.IncompatibleMessageException {
        return null;
    }

    @Override
    public SolaceSDTMap get(final BytesXMLMessage message) throws PubSubPlusClientException.IncompatibleMessageException {
        // A null message fails with IllegalArgumentException rather than the incompatible-message
        // exception, so callers can tell a missing message from one of the wrong kind.
        if (message == null) {
            throw new IllegalArgumentException("Message can't be null");
        }

        // The test uses the runtime class, so any implementation of MapMessage passes. A message
        // whose class does not implement it falls through to the exception below.
        if (MapMessage.class.isAssignableFrom(message.getClass())) {
            // downcast
            return new SolaceSDTMap(((MapMessage) message).getMap());
        }
        throw new PubSubPlusClientException.IncompatibleMessageException("Message payload can't be converted to a SolaceSDTMap");
    }
}
