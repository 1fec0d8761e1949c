package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configures what a receiver does when its queue is missing on start.
 */
@ProviderType
public interface MissingResourcesCreationConfiguration {

	/**
	 * @param strategy what to do with a missing queue
	 * @return this configuration
	 */
	MissingResourcesCreationConfiguration withMissingResourcesCreationStrategy(MissingResourcesCreationStrategy strategy);

	/**
	 * Handling of a missing queue.
	 */
	enum MissingResourcesCreationStrategy {
		/** A missing queue makes the start fail; this is the default. */
		DO_NOT_CREATE,
		/** A missing queue is created on start. */
		CREATE_ON_START
	}
}
