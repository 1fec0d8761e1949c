// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Receives a session's connection events. */
public interface SessionEventHandler {
	void handleEvent(SessionEventArgs event);
}
