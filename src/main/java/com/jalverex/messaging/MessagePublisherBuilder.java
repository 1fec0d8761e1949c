package com.jalverex.messaging;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration common to the publisher builders. Each call only records a setting; the settings
 * are combined, in the order given, when the publisher is built.
 */
@ProviderType
public interface MessagePublisherBuilder
{
	/**
	 * Configures the publisher from properties; properties a publisher does not support are ignored.
	 *
	 * @param configuration the properties
	 * @return this builder
	 * @throws IllegalArgumentException if {@code configuration} is null
	 */
	MessagePublisherBuilder fromProperties(Properties configuration);

	/**
	 * Buffers up to {@code bufferCapacity} messages and rejects a publish when the buffer is full.
	 *
	 * @param bufferCapacity the buffer capacity
	 * @return this builder
	 * @throws IllegalArgumentException when a negative value is passed
	 */
	MessagePublisherBuilder onBackPressureReject(int bufferCapacity);

	/**
	 * Buffers without limit.
	 *
	 * @return this builder
	 */
	MessagePublisherBuilder onBackPressureElastic();

	/**
	 * Buffers up to {@code bufferCapacity} messages and blocks a publish until there is room.
	 *
	 * @param bufferCapacity the buffer capacity
	 * @return this builder
	 * @throws IllegalArgumentException when a negative value is passed
	 */
	MessagePublisherBuilder onBackPressureWait(int bufferCapacity);
}
