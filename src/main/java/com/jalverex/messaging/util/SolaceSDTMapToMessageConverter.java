package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.internal.SolaceTypeConverter;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.MapMessage;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Writes a {@link SolaceSDTMap} into a map message; the counterpart of {@link MessageToSDTMapConverter}.
 * Message builders recognise it and send the map as a map message instead of bytes.
 */
@ProviderType
public class SolaceSDTMapToMessageConverter implements SolaceTypeConverter.SolaceTypeToMessage<SolaceSDTMap>, Converter.ObjectToBytes<SolaceSDTMap> {

    @Override
    public void set(BytesXMLMessage message, SolaceSDTMap map) throws PubSubPlusClientException.IncompatibleMessageException {
        Validation.nullIllegal(message, "Message can't be null");
        Validation.nullIllegal(map, "Map can't be null");
        if (!(message instanceof MapMessage)) {
            throw new PubSubPlusClientException.IncompatibleMessageException("A SolaceSDTMap can only be written into a map message");
        }
        ((MapMessage) message).setMap(map.getMap());
    }

    @Override
    public Class<? extends BytesXMLMessage> getMessageTypeClass() {
        return MapMessage.class;
    }

    /**
     * A map has no byte form: it is always sent as a map message.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public byte[] toBytes(SolaceSDTMap src) {
        throw new UnsupportedOperationException("SolaceSDTMapToMessageConverter.toBytes: a map is sent as a map message");
    }
}
