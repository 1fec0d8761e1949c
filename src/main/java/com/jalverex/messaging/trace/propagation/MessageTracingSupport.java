package com.jalverex.messaging.trace.propagation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Distributed tracing attributes of a message.
 */
@ProviderType
public interface MessageTracingSupport
{
    /**
     * @return setter that writes a trace context into the message, or null without tracing
     */
    TraceContextSetter contextSetter();

    /**
     * @return trace context the message carried over the transport, or null
     */
    TraceContext transportContext();

    /**
     * @return trace context of the message's creation, or null
     */
    TraceContext creationContext();

    /**
     * @return baggage the message carries, or null
     */
    Baggage baggage();

    /**
     * @return the application's tracing context object, or null when the message is not traced
     */
    Object getContext();

    /**
     * @param context the application's tracing context object, null for none
     */
    void setContext(Object context);
}
