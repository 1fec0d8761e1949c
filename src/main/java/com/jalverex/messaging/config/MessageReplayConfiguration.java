package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configures replay of messages logged for a queue.
 */
@ProviderType
public interface MessageReplayConfiguration {

	/**
	 * @param replayStrategy where the replay starts
	 * @return this configuration
	 */
	MessageReplayConfiguration withMessageReplay(ReplayStrategy replayStrategy);
}
