/*
 * Common supertype of the publisher ack and back-pressure providers, adding no members to
 * TypedConfiguration.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.internal.Internal;

import org.osgi.annotation.versioning.ProviderType;

@Internal
@ProviderType
public interface PublisherConfigurationProvider extends TypedConfiguration {

}
