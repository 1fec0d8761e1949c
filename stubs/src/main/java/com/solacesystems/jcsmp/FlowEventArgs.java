// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** A flow event with its description. */
public class FlowEventArgs {

	private final FlowEvent event;
	private final String info;

	public FlowEventArgs(FlowEvent event, String info) {
		this.event = event;
		this.info = info;
	}

	public FlowEvent getEvent() {
		return event;
	}

	public String getInfo() {
		return info;
	}
}
