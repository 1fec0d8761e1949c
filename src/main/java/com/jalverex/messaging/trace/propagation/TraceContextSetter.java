package com.jalverex.messaging.trace.propagation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Writes a trace context into a message.
 */
@ProviderType
public interface TraceContextSetter
{
}
