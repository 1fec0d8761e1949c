// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** The broker's id of a spooled message; as a replay start, replay resumes after it. */
public interface ReplicationGroupMessageId extends ReplayStartLocation {
}
