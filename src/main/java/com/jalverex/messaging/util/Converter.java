package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;

import java.io.Serializable;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Conversions between message payload bytes and application objects.
 */
public interface Converter {

    /**
     * Turns a payload into an object.
     *
     * @param <T> type of the object
     */
    @FunctionalInterface
    @ConsumerType
    interface BytesToObject<T extends Serializable> extends Converter {

        /**
         * @param src payload bytes
         * @return the object
         * @throws PubSubPlusClientException.IncompatibleMessageException if the bytes can't be converted
         */
        T convert(byte[] src) throws PubSubPlusClientException.IncompatibleMessageException;
    }

    /**
     * Turns an object into a payload.
     *
     * @param <T> type of the object
     */
    @FunctionalInterface
    @ConsumerType
    interface ObjectToBytes<T extends Serializable> extends Converter {

        /**
         * @param src the object
         * @return payload bytes
         */
        byte[] toBytes(T src);
    }
}
