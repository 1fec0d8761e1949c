/*
 * Immutable value holding an event's time in milliseconds, its text and an optional cause. One
 * instance meets both the termination-event and the service-event interface, so the same object
 * can go to either kind of listener.
 */
package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.LifecycleControl;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Immutable termination event; also serves as the service's connection event, which carries the same values.
 */
@Internal
@ProviderType
public class TerminationEventImpl implements LifecycleControl.TerminationEvent, MessagingService.ServiceEvent {

    private final long timestamp;
    private final String message;
    /**
     * Null when the event has no underlying failure.
     */
    private final PubSubPlusClientException cause;

    public TerminationEventImpl(long timestamp, String message, PubSubPlusClientException cause) {
        this.timestamp = timestamp;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public PubSubPlusClientException getCause() {
        return cause;
    }
}
