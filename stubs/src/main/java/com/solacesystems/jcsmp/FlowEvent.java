// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** What happened to a flow. */
public enum FlowEvent {
	FLOW_ACTIVE, FLOW_INACTIVE, FLOW_DOWN, FLOW_RECONNECTING, FLOW_RECONNECTED
}
