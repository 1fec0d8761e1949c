// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A session event with its description, its cause (may be null) and the broker's response code (0 if none). */
public class SessionEventArgs {

	private final SessionEvent event;
	private final String info;
	private final JCSMPException exception;
	private final int responseCode;

	public SessionEventArgs(SessionEvent event, String info, JCSMPException exception, int responseCode) {
		this.event = event;
		this.info = info;
		this.exception = exception;
		this.responseCode = responseCode;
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

	public int getResponseCode() {
		return responseCode;
	}
}
