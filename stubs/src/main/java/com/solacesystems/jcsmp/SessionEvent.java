// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** What happened to a session's connection. */
public enum SessionEvent {
	DOWN_ERROR, RECONNECTING, RECONNECTED
}
