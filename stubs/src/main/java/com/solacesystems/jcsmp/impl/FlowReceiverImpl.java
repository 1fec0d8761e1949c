// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.jalverex.stubs.broker.BrokerQueue;
import com.jalverex.stubs.broker.InProcessBroker;
import com.solacesystems.jcsmp.ClosedFacilityException;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.Endpoint;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.FlowEventArgs;
import com.solacesystems.jcsmp.FlowEventHandler;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.ReplayStartLocation;
import com.solacesystems.jcsmp.XMLMessage;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.statistics.StatType;

import java.util.Set;
import java.util.function.Predicate;

/**
 * A flow bound to a queue of the broker. In auto-ack mode a message is acknowledged once the listener returns;
 * in client-ack mode when the application acknowledges or settles it. Outcomes other than accepted must have
 * been asked for. The flow binds again after its session reconnects.
 */
public class FlowReceiverImpl implements FlowReceiver, BrokerQueue.Consumer {

	private final JCSMPBasicSession session;
	private final Endpoint endpoint;
	private final XMLMessageListener listener;
	private final FlowEventHandler handler;
	private final String selector;
	private final boolean activeIndication;
	private final boolean autoAck;
	private final Set<XMLMessage.Outcome> outcomes;
	private final Dispatcher dispatcher;
	private ReplayStartLocation replay;
	private volatile BrokerQueue queue;
	private volatile boolean started;
	private volatile boolean closed;

	FlowReceiverImpl(JCSMPBasicSession session, XMLMessageListener listener, ConsumerFlowProperties properties, FlowEventHandler handler) {
		this.session = session;
		this.endpoint = properties.getEndpoint();
		this.listener = listener;
		this.handler = handler;
		this.selector = properties.getSelector();
		this.activeIndication = properties.isActiveFlowIndication();
		this.autoAck = !JCSMPProperties.SUPPORTED_MESSAGE_ACK_CLIENT.equals(properties.getAckMode());
		this.outcomes = properties.getRequiredSettlementOutcomes();
		this.replay = properties.getReplayStartLocation();
		this.dispatcher = new Dispatcher("flow-" + endpoint.getName());
	}

	/** Binds to the queue of the broker; the replay start applies to the first binding only. */
	void bind(InProcessBroker broker) throws JCSMPErrorResponseException {
		BrokerQueue target = broker.queue(endpoint.getName());
		target.bind(this, selector, replay);
		replay = null;
		queue = target;
		target.setStarted(this, started);
	}

	/** The session lost its connection; the broker has already taken back what the flow held. */
	void connectionLost() {
		queue = null;
		event(FlowEvent.FLOW_RECONNECTING, "Session reconnecting");
	}

	/** The session is connected again: bind again, or go down if the queue is gone. */
	void reconnected(InProcessBroker broker) {
		try {
			bind(broker);
			event(FlowEvent.FLOW_RECONNECTED, "Flow bound again");
		}
		catch (JCSMPErrorResponseException e) {
			down(e);
		}
	}

	/** The flow is down for good. */
	void down(JCSMPException cause) {
		event(FlowEvent.FLOW_DOWN, cause.getMessage());
		close();
	}

	private void event(FlowEvent event, String info) {
		if (handler != null) {
			dispatcher.event(() -> handler.handleEvent(this, new FlowEventArgs(event, info)));
		}
	}

	@Override
	public void deliver(MessageImpl message, Predicate<XMLMessage.Outcome> settle) {
		message.getWrappedMessage().setSettlementHandler(outcome -> {
			if (outcome != XMLMessage.Outcome.ACCEPTED && !outcomes.contains(outcome)) {
				throw new IllegalStateException("Settlement outcome " + outcome + " was not required for this flow");
			}
			if (settle.test(outcome) && outcome == XMLMessage.Outcome.ACCEPTED) {
				session.getSessionStats().incStat(StatType.RELIABLE_MSGS_RECVED_ACKED);
			}
		});
		dispatcher.message(() -> {
			session.countReceived(message, StatType.RELIABLE_PERSISTENT_MSGS_RECVED, StatType.RELIABLE_PERSISTENT_BYTES_RECVED);
			try {
				listener.onReceive(message);
			}
			finally {
				if (autoAck) {
					message.ackMessage();
				}
			}
		});
	}

	@Override
	public void activeChanged(boolean active) {
		if (activeIndication) {
			event(active ? FlowEvent.FLOW_ACTIVE : FlowEvent.FLOW_INACTIVE, active ? "Flow active" : "Flow inactive");
		}
	}

	@Override
	public void start() throws JCSMPException {
		if (closed) {
			throw new ClosedFacilityException("Flow is closed");
		}
		setStarted(true);
	}

	@Override
	public void stop() {
		setStarted(false);
	}

	private void setStarted(boolean started) {
		this.started = started;
		dispatcher.setStarted(started);
		BrokerQueue current = queue;
		if (current != null) {
			current.setStarted(this, started);
		}
	}

	/** Closes the flow; what it did not acknowledge is redelivered to the queue's next consumer. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		BrokerQueue current = queue;
		if (current != null) {
			current.unbind(this);
		}
		dispatcher.close();
		session.removeFlow(this);
	}
}
