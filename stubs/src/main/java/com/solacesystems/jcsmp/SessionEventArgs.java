// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A session event with its description and its cause (may be null). */
public class SessionEventArgs {

	private final SessionEvent event;
	private final String info;
	private final JCSMPException exception;

	public SessionEventArgs(SessionEvent event, String info, JCSMPException exception) {
		this.event = event;
		this.info = info;
		this.exception = exception;
	}

	public SessionEvent getEvent() {
		return event;
	}

	public String getInfo() {
		return info;
	}

	public JCSMPException getException() {
		return exception;
	}
}
