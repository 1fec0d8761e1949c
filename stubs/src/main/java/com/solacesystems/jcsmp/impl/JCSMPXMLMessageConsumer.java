// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ClosedFacilityException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.XMLMessageConsumer;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.statistics.StatType;

/** The session's consumer of direct messages for its topic subscriptions; it delivers only once started. */
public class JCSMPXMLMessageConsumer implements XMLMessageConsumer {

	private final JCSMPBasicSession session;
	private final XMLMessageListener listener;
	private final Dispatcher dispatcher;
	private volatile boolean closed;

	JCSMPXMLMessageConsumer(JCSMPBasicSession session, XMLMessageListener listener) {
		this.session = session;
		this.listener = listener;
		this.dispatcher = new Dispatcher("consumer-" + session.getSessionName());
	}

	void deliver(BytesXMLMessage message) {
		dispatcher.message(() -> {
			session.countReceived(message, StatType.RELIABLE_DIRECT_MSGS_RECVED, StatType.RELIABLE_DIRECT_BYTES_RECVED);
			listener.onReceive(message);
		});
	}

	/** Tells the listener of a failure, such as the loss of the session for good. */
	void fail(JCSMPException cause) {
		dispatcher.event(() -> listener.onException(cause));
	}

	@Override
	public void start() throws JCSMPException {
		if (closed) {
			throw new ClosedFacilityException("Consumer is closed");
		}
		dispatcher.setStarted(true);
	}

	@Override
	public void stop() {
		dispatcher.setStarted(false);
	}

	@Override
	public void close() {
		closed = true;
		dispatcher.close();
		session.removeConsumer(this);
	}
}
