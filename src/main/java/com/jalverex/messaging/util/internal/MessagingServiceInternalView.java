package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.util.Manageable;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The internal view of a messaging service that its publishers and receivers are given.
 */
@Internal
@ProviderType
public interface MessagingServiceInternalView {

    /**
     * Returns the configuration profile the service was built with.
     */
    ConfigurationProfile getActiveProfile();

    /**
     * Returns the collector of the API-side metrics of the service.
     */
    Manageable.ApiMetricsCollector getApiMetricsCollector();

    /**
     * Tells whether the service is connected.
     */
    boolean isConnected();

    /**
     * Returns the session of the service.
     */
    ClientSession getClientSession();
}
