// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ClosedFacilityException;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;
import com.solacesystems.jcsmp.XMLMessageProducer;
import com.solacesystems.jcsmp.statistics.StatType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Sends messages through its session's broker. A persistent (or non-persistent) message is acknowledged to the
 * handler once the broker has spooled it, on the producer's own thread, never inside send; a refusal goes to
 * the handler's error callback. A direct message that the broker refuses fails the send.
 */
public class JCSMPXMLMessageProducer implements XMLMessageProducer {

	private final JCSMPBasicSession session;
	private final JCSMPStreamingPublishEventHandler handler;
	private final ExecutorService acknowledgements;
	private volatile boolean closed;

	JCSMPXMLMessageProducer(JCSMPBasicSession session, JCSMPStreamingPublishEventHandler handler) {
		this.session = session;
		this.handler = handler;
		this.acknowledgements = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "producer-acks-" + session.getSessionName());
			thread.setDaemon(true);
			return thread;
		});
	}

	@Override
	public void send(BytesXMLMessage message, Destination destination) throws JCSMPException {
		session.getSessionStats().incStat(StatType.TOTAL_SEND_METHOD_CALLED);
		if (closed) {
			throw new ClosedFacilityException("Producer is closed");
		}
		if (message == null || destination == null) {
			throw new IllegalArgumentException("Message and destination are required");
		}
		DeliveryMode mode = message.getDeliveryMode();
		boolean guaranteed = mode == DeliveryMode.PERSISTENT || mode == DeliveryMode.NON_PERSISTENT;
		Object key = message.getCorrelationKey();
		long bytes = (long) message.getContentLength() + message.getAttachmentContentLength();
		try {
			session.awaitBroker().publish(message, destination);
		}
		catch (JCSMPErrorResponseException e) {
			if (!guaranteed) {
				throw e;
			}
			acknowledge(() -> {
				if (handler instanceof JCSMPStreamingPublishCorrelatingEventHandler correlating) {
					correlating.handleErrorEx(key, e, System.currentTimeMillis());
				}
				else {
					handler.handleError(String.valueOf(key), e, System.currentTimeMillis());
				}
			});
			return;
		}
		session.countSent(bytes, mode);
		if (guaranteed) {
			acknowledge(() -> {
				session.getSessionStats().incStat(StatType.RELIABLE_MSGS_SENT_CONFIRMED);
				if (handler instanceof JCSMPStreamingPublishCorrelatingEventHandler correlating) {
					correlating.responseReceivedEx(key);
				}
				else {
					handler.responseReceived(String.valueOf(key));
				}
			});
		}
	}

	private void acknowledge(Runnable task) {
		try {
			acknowledgements.execute(task);
		}
		catch (RejectedExecutionException closedMeanwhile) {
			// the producer was closed during send: its handler is told nothing more
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/** Closes the producer; acknowledgements already due are still delivered. */
	@Override
	public void close() {
		if (!closed) {
			closed = true;
			acknowledgements.shutdown();
			session.removeProducer(this);
		}
	}
}
