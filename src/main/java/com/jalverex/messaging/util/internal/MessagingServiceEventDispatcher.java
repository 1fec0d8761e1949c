package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.MessagingService;

import java.util.Collection;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Registry of the listeners that are told of the connection events of a messaging service.
 */
@Internal
@ProviderType
public interface MessagingServiceEventDispatcher {

    void addReconnectionListener(MessagingService.ReconnectionListener listener);

    void addReconnectionListeners(Collection<MessagingService.ReconnectionListener> listeners);

    boolean removeReconnectionListener(MessagingService.ReconnectionListener listener);

    void addReconnectionAttemptListener(MessagingService.ReconnectionAttemptListener listener);

    void addReconnectionAttemptListeners(Collection<MessagingService.ReconnectionAttemptListener> listeners);

    boolean removeReconnectionAttemptListener(MessagingService.ReconnectionAttemptListener listener);

    void addServiceInterruptionListener(MessagingService.ServiceInterruptionListener listener);

    boolean removeServiceInterruptionListener(MessagingService.ServiceInterruptionListener listener);

    /**
     * Removes every registered listener of the three kinds.
     */
    void removeAllListener();
}
