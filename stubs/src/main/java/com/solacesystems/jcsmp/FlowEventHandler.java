// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Receives a flow's events; the source is the flow. */
public interface FlowEventHandler {
	void handleEvent(Object source, FlowEventArgs event);
}
