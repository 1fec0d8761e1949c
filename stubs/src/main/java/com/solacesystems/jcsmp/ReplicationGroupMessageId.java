// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** The broker's id of a spooled message; as a replay start, replay resumes after it. */
public interface ReplicationGroupMessageId extends ReplayStartLocation {

	/** Negative, zero or positive as this id was spooled before, together with or after the other. */
	int compare(ReplicationGroupMessageId other);
}
