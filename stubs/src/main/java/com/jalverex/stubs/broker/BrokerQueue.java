// Stand-in for the unavailable broker: a queue of the in-process broker, holding only what the library's use reaches.
package com.jalverex.stubs.broker;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.ReplayStartLocation;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.XMLMessage;
import com.solacesystems.jcsmp.impl.JCSMPGenericXMLMessage;
import com.solacesystems.jcsmp.impl.MessageImpl;
import com.solacesystems.jcsmp.impl.ReplayStartLocationDate;
import com.solacesystems.jcsmp.impl.ReplicationGroupMessageIdImpl;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;

/**
 * A queue: its topic subscriptions, the messages spooled and not yet acknowledged (in spool order), a log of
 * everything ever spooled for replay, and the flows bound to it. An exclusive queue delivers to its first
 * bound flow only; a non-exclusive one deals messages out in turn to its started flows.
 */
public final class BrokerQueue {

	/** A flow bound to the queue, as the broker sees it. */
	public interface Consumer {
		/**
		 * Hands over a delivered copy; must not block. Settling it calls settle, which answers false when the
		 * settlement came too late (the message was taken back from the flow).
		 */
		void deliver(MessageImpl message, Predicate<XMLMessage.Outcome> settle);

		/** The flow became the active (true) or an inactive (false) consumer of the queue. */
		void activeChanged(boolean active);
	}

	private record Spooled(long seq, long time, BytesXMLMessage message) {
	}

	private static final class Entry {
		final Spooled spooled;
		Binding owner;
		int deliveries;
		boolean redelivered;

		Entry(Spooled spooled) {
			this.spooled = spooled;
		}
	}

	private static final class Binding {
		final Consumer consumer;
		final BooleanExpression selector;
		boolean started;

		Binding(Consumer consumer, BooleanExpression selector) {
			this.consumer = consumer;
			this.selector = selector;
		}
	}

	private final boolean exclusive;
	private final Set<String> subscriptions = new CopyOnWriteArraySet<>();
	private final List<Spooled> log = new ArrayList<>();
	private final List<Entry> pending = new ArrayList<>();
	private final List<Binding> bindings = new ArrayList<>();
	private int nextBinding;

	BrokerQueue(boolean exclusive) {
		this.exclusive = exclusive;
	}

	public void addSubscription(String subscription) {
		subscriptions.add(subscription);
	}

	boolean subscribed(String topic) {
		return subscriptions.stream().anyMatch(s -> InProcessBroker.matches(s, topic));
	}

	synchronized void spool(long seq, BytesXMLMessage message) {
		Spooled spooled = new Spooled(seq, System.currentTimeMillis(), message);
		log.add(spooled);
		pending.add(new Entry(spooled));
		dispatch();
	}

	/**
	 * Binds a flow, stopped. A selector that does not parse is an error response. With a replay start, the
	 * messages not delivered yet are replaced by the log's from that start: all, those spooled at or after a
	 * date, or those spooled after a message id.
	 */
	public synchronized void bind(Consumer consumer, String selector, ReplayStartLocation replay) throws JCSMPErrorResponseException {
		BooleanExpression expression = null;
		if (selector != null && !selector.isBlank()) {
			try {
				expression = SelectorParser.parse(selector);
			}
			catch (FilterException | RuntimeException e) {
				throw new JCSMPErrorResponseException(400, 0, "Invalid Selector");
			}
		}
		if (replay != null) {
			pending.removeIf(e -> e.owner == null);
			for (Spooled s : log) {
				boolean after = replay instanceof ReplicationGroupMessageIdImpl id ? s.seq() > id.getSequence()
						: !(replay instanceof ReplayStartLocationDate date) || s.time() >= date.getDate().getTime();
				if (after && pending.stream().noneMatch(e -> e.spooled == s)) {
					pending.add(new Entry(s));
				}
			}
			pending.sort((a, b) -> Long.compare(a.spooled.seq(), b.spooled.seq()));
		}
		bindings.add(new Binding(consumer, expression));
		consumer.activeChanged(!exclusive || bindings.size() == 1);
		dispatch();
	}

	/** Starts (true) or stops (false) delivery to a bound flow. */
	public synchronized void setStarted(Consumer consumer, boolean started) {
		Binding binding = find(consumer);
		if (binding != null) {
			binding.started = started;
			dispatch();
		}
	}

	/** Unbinds a flow: what it did not acknowledge is redelivered; on an exclusive queue the next flow takes over. */
	public synchronized void unbind(Consumer consumer) {
		Binding binding = find(consumer);
		if (binding == null) {
			return;
		}
		boolean wasActive = bindings.indexOf(binding) == 0;
		bindings.remove(binding);
		release(binding);
		if (exclusive && wasActive && !bindings.isEmpty()) {
			bindings.get(0).consumer.activeChanged(true);
		}
		dispatch();
	}

	synchronized void unbindAll() {
		bindings.forEach(this::release);
		bindings.clear();
	}

	private void release(Binding binding) {
		for (Entry e : pending) {
			if (e.owner == binding) {
				e.owner = null;
				e.redelivered = true;
			}
		}
	}

	private Binding find(Consumer consumer) {
		return bindings.stream().filter(b -> b.consumer == consumer).findFirst().orElse(null);
	}

	private synchronized boolean settle(Entry entry, Binding binding, int delivery, XMLMessage.Outcome outcome) {
		if (entry.owner != binding || entry.deliveries != delivery || !pending.contains(entry)) {
			return false;
		}
		if (outcome == XMLMessage.Outcome.FAILED) {
			entry.owner = null;
			entry.redelivered = true;
		}
		else {
			pending.remove(entry);
		}
		dispatch();
		return true;
	}

	/** Hands every message nobody holds, in spool order, to a started flow whose selector it matches. */
	private void dispatch() {
		for (Entry e : pending) {
			if (e.owner != null) {
				continue;
			}
			Binding binding = pick(e.spooled.message());
			if (binding == null) {
				continue;
			}
			e.owner = binding;
			int delivery = ++e.deliveries;
			MessageImpl copy = MessageImpl.copyOf(e.spooled.message());
			JCSMPGenericXMLMessage generic = copy.getWrappedMessage();
			generic.setRedelivered(e.redelivered);
			generic.setDeliveryCount(delivery);
			generic.setReplicationGroupMessageId(new ReplicationGroupMessageIdImpl(e.spooled.seq()));
			binding.consumer.deliver(copy, outcome -> settle(e, binding, delivery, outcome));
		}
	}

	private Binding pick(BytesXMLMessage message) {
		int count = exclusive ? Math.min(1, bindings.size()) : bindings.size();
		for (int i = 0; i < count; i++) {
			int index = exclusive ? 0 : (nextBinding + i) % count;
			Binding b = bindings.get(index);
			if (b.started && selects(b.selector, message)) {
				nextBinding = index + 1;
				return b;
			}
		}
		return null;
	}

	private static boolean selects(BooleanExpression selector, BytesXMLMessage message) {
		try {
			return selector == null || selector.matches(new MessageFilterable(message));
		}
		catch (FilterException e) {
			return false;
		}
	}

	/** A message as the selector sees it: its user properties and its headers under their JMS names. */
	private record MessageFilterable(BytesXMLMessage message) implements Filterable {

		@Override
		public <T> T getBodyAs(Class<T> type) {
			return null;
		}

		@Override
		public Object getProperty(SimpleString name) {
			String key = name.toString();
			switch (key) {
				case "JMSCorrelationID": return message.getCorrelationId();
				case "JMSMessageID": return message.getApplicationMessageId();
				case "JMSType": return message.getApplicationMessageType();
				case "JMSPriority": return message.getPriority();
				case "JMSExpiration": return message.getExpiration();
				case "JMSDeliveryMode": return message.getDeliveryMode() == null ? null : message.getDeliveryMode().name();
				default:
					SDTMap properties = message.getProperties();
					return properties == null ? null : properties.getString(key);
			}
		}

		@Override
		public Object getLocalConnectionId() {
			return null;
		}
	}
}
