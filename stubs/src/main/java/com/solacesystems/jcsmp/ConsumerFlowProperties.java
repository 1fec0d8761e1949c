// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Settings of a flow: the endpoint it binds to and how it receives and acknowledges. A flow is created stopped. */
public class ConsumerFlowProperties {

	private Endpoint endpoint;
	private String ackMode = JCSMPProperties.SUPPORTED_MESSAGE_ACK_AUTO;
	private String selector;
	private boolean activeFlowIndication;
	private ReplayStartLocation replayStartLocation;
	private final Set<XMLMessage.Outcome> requiredSettlementOutcomes = EnumSet.noneOf(XMLMessage.Outcome.class);

	public ConsumerFlowProperties setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

	/** "auto_ack" (the default) or "client_ack", as {@link JCSMPProperties#MESSAGE_ACK_MODE}. */
	public ConsumerFlowProperties setAckMode(String ackMode) {
		this.ackMode = ackMode;
		return this;
	}

	public String getAckMode() {
		return ackMode;
	}

	public ConsumerFlowProperties setSelector(String selector) {
		this.selector = selector;
		return this;
	}

	public String getSelector() {
		return selector;
	}

	public ConsumerFlowProperties setActiveFlowIndication(boolean activeFlowIndication) {
		this.activeFlowIndication = activeFlowIndication;
		return this;
	}

	public boolean isActiveFlowIndication() {
		return activeFlowIndication;
	}

	public ConsumerFlowProperties setReplayStartLocation(ReplayStartLocation replayStartLocation) {
		this.replayStartLocation = replayStartLocation;
		return this;
	}

	public ReplayStartLocation getReplayStartLocation() {
		return replayStartLocation;
	}

	public ConsumerFlowProperties addRequiredSettlementOutcomes(XMLMessage.Outcome... outcomes) {
		Collections.addAll(requiredSettlementOutcomes, outcomes);
		return this;
	}

	public Set<XMLMessage.Outcome> getRequiredSettlementOutcomes() {
		return Collections.unmodifiableSet(requiredSettlementOutcomes);
	}

	/** Accepted without effect: the in-process broker hands messages over without a transport window. */
	public ConsumerFlowProperties setTransportWindowSize(int transportWindowSize) {
		return this;
	}
}
