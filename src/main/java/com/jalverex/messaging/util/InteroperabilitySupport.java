package com.jalverex.messaging.util;

import java.io.Serializable;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Access to message attributes used to exchange messages with applications on other protocols.
 */
@ProviderType
public interface InteroperabilitySupport {

    /**
     * @return the REST (HTTP) view of the message
     */
    RestInteroperabilitySupport getRestInteroperabilitySupport();

    /**
     * HTTP content headers of a message.
     */
    @ProviderType
    interface RestInteroperabilitySupport extends Serializable {

        /**
         * @return HTTP content type, or null
         */
        String getHTTPContentType();

        /**
         * @return HTTP content encoding, or null
         */
        String getHTTPContentEncoding();
    }
}
