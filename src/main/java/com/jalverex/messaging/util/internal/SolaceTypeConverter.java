/*
 * Two converter contracts between a payload type T and a JCSMP BytesXMLMessage. One reads a T out
 * of a message. The other writes a T into a message and reports which message class it needs. Both
 * signal a mismatch with IncompatibleMessageException.
 */
package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.PubSubPlusClientException;
import com.solacesystems.jcsmp.BytesXMLMessage;

import org.osgi.annotation.versioning.ProviderType;

@Internal
@ProviderType
public interface SolaceTypeConverter {

    @FunctionalInterface
    @Internal
    @ProviderType
    interface  MessageToSolaceType<T> extends SolaceTypeConverter{
        T get(BytesXMLMessage message) throws PubSubPlusClientException.IncompatibleMessageException;
    }

    @Internal
    @ProviderType
    interface  SolaceTypeToMessage<T> extends SolaceTypeConverter{
        void set(BytesXMLMessage message, T payload) throws PubSubPlusClientException.IncompatibleMessageException;
        Class<? extends BytesXMLMessage>  getMessageTypeClass();
    }
}
