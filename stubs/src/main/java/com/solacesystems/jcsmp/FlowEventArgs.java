// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A flow event with its description, its cause (may be null) and the broker's response code (0 if none). */
public class FlowEventArgs {

	private final FlowEvent event;
	private final String info;
	private final JCSMPException exception;
	private final int responseCode;

	public FlowEventArgs(FlowEvent event, String info, JCSMPException exception, int responseCode) {
		this.event = event;
		this.info = info;
		this.exception = exception;
		this.responseCode = responseCode;
	}

	public FlowEvent getEvent() {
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
