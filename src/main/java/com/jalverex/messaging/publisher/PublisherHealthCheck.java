package com.jalverex.messaging.publisher;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface for indicating when publisher ready to accept data.
 */
@ProviderType
public interface PublisherHealthCheck {

    /**
     * Returns whether the publisher has been started, and it is available to accept publishing requests.
     *
     * @return {@code true} if publisher is started and ready, {@code false} otherwise.
     */
    boolean isReady();

    /**
     * Set the {@link PublisherHealthCheck.PublisherReadinessListener} to receive readiness notifications.
     * <p>
     * Notifications are optional, and the status of the publisher can be determined at any time by using {@link #isReady()}.
     *
     * @param listener the listener to receive readiness notifications
     */
    void setPublisherReadinessListener(PublisherHealthCheck.PublisherReadinessListener listener);

    /**
     * Requests a readiness notification to be delivered to the registered readiness listener once the publisher
     * is ready.
     */
    void notifyWhenReady();

    /**
     * Listener for receiving notifications when the publisher changes its readiness state to ready.
     */
    interface PublisherReadinessListener {

        /**
         * Called when the publisher is ready to accept publishing requests.
         */
        void ready();
    }
}
