package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configures notification of a receiver becoming the active or a passive consumer of an exclusive queue.
 */
@ProviderType
public interface ReceiverActivationPassivationConfiguration {

	/**
	 * @param receiverStateChangeListener told whenever the receiver becomes active or passive
	 * @return this configuration
	 */
	ReceiverActivationPassivationConfiguration withActivationPassivationSupport(
			ReceiverStateChangeListener receiverStateChangeListener);

	/**
	 * Listener for activation and passivation of a receiver.
	 */
	@FunctionalInterface
	interface ReceiverStateChangeListener {

		/**
		 * @param oldState  state before the change, {@code null} for the first report
		 * @param newState  state after the change
		 * @param changeTime time of the change in milliseconds since the epoch
		 */
		void onStateChange(ReceiverState oldState, ReceiverState newState, long changeTime);

		/**
		 * Whether the receiver is the one the queue delivers to.
		 */
		enum ReceiverState {
			/** The queue delivers messages to this receiver. */
			ACTIVE,
			/** Another receiver of the queue is active; this one waits. */
			PASSIVE
		}
	}
}
