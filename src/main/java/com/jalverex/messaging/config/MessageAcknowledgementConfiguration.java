package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configures how a persistent receiver acknowledges and settles the messages it receives.
 */
@ProviderType
public interface MessageAcknowledgementConfiguration {

	/**
	 * Messages are acknowledged as soon as they reach the receiver.
	 *
	 * @return this configuration
	 */
	MessageAcknowledgementConfiguration withMessageAutoAcknowledgement();

	/**
	 * Each message has to be acknowledged (or settled) by the application; this is the default.
	 *
	 * @return this configuration
	 */
	MessageAcknowledgementConfiguration withMessageClientAcknowledgement();

	/**
	 * Outcomes beyond {@link Outcome#ACCEPTED} the application wants to settle messages with.
	 *
	 * @param requiredOutcomes outcomes the receiver must support
	 * @return this configuration
	 */
	MessageAcknowledgementConfiguration withRequiredMessageClientOutcomeOperationSupport(Outcome... requiredOutcomes);

	/**
	 * Outcome of processing a received message.
	 */
	enum Outcome {
		/** Processed; the message leaves the queue (same as an acknowledgement). */
		ACCEPTED,
		/** Not processed this time; the message is delivered again. */
		FAILED,
		/** Never processable; the message is dropped without redelivery. */
		REJECTED
	}
}
