/*
 * Declares the source of a profile's default configuration objects: one for the session, one each
 * for direct and persistent publishers and receivers, one for the queue browser, and an outbound
 * message template, plus the API info provider.
 */
package com.jalverex.messaging.config.profile;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.config.provider.ApiInfoProvider;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.OutboundMessageTemplate;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Creates the default configuration objects of a {@link ConfigurationProfile}. Every create call
 * returns a new object.
 */
@Internal
@ProviderType
public interface ConfigurationObjectFactory {

    /**
     * The session configuration has its own type, while the five component configurations below
     * share TypedConfiguration.
     */
    SolaceSessionConfiguration createSolaceSessionConfiguration();

    TypedConfiguration createDirectPublisherConfiguration();

    TypedConfiguration createPersistentPublisherConfiguration();

    TypedConfiguration createDirectReceiverConfiguration();

    TypedConfiguration createPersistentReceiverConfiguration();

    TypedConfiguration createMessageQueueBrowserConfiguration();

    OutboundMessageTemplate createOutboundMessageTemplate();

    /**
     * Named as a getter rather than a create method, so the rule of a new object per create call
     * is not stated for it.
     */
    ApiInfoProvider getApiInfoProvider();
}
