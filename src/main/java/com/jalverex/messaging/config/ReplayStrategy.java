package com.jalverex.messaging.config;

import com.jalverex.messaging.util.internal.Internal;

import java.time.ZonedDateTime;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Where a message replay starts: at the beginning of the replay log, at a point in time, or after a message.
 */
@ProviderType
public final class ReplayStrategy {

	private final String strategy;
	private final Object parameter;

	private ReplayStrategy(final String strategy, final Object parameter) {
		this.strategy = strategy;
		this.parameter = parameter;
	}

	/**
	 * @return replay of everything the log holds
	 */
	public static ReplayStrategy all() {
		return new ReplayStrategy(SolaceConstants.ReceiverConstants.PERSISTENT_REPLAY_ALL, null);
	}

	/**
	 * @param replayDate messages logged at or after this time are replayed
	 * @return time based replay
	 */
	public static ReplayStrategy timeBased(final ZonedDateTime replayDate) {
		return new ReplayStrategy(SolaceConstants.ReceiverConstants.PERSISTENT_REPLAY_TIME_BASED, replayDate);
	}

	/**
	 * @param replicationGroupMessageId messages logged after the message with this id are replayed
	 * @return replication group message id based replay
	 */
	public static ReplayStrategy replicationGroupMessageIdBased(final String replicationGroupMessageId) {
		return new ReplayStrategy(SolaceConstants.ReceiverConstants.PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED,
				replicationGroupMessageId);
	}

	/**
	 * @return one of the {@code PERSISTENT_REPLAY_*} values of {@link SolaceConstants.ReceiverConstants}
	 */
	@Internal
	public String getStrategy() {
		return strategy;
	}

	/**
	 * @return the {@link ZonedDateTime}, the message id String, or {@code null} for replay of all
	 */
	@Internal
	public Object getParameter() {
		return parameter;
	}
}
