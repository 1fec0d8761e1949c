// Stand-in for the unavailable broker: an in-process broker holding only what the library's use reaches.
package com.jalverex.stubs.broker;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.impl.MessageImpl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A message broker living in this process, found by sessions through the port of their host
 * ({@code tcp:localhost:PORT}). It accepts one user name and password, routes messages to subscribed sessions
 * and spools them to queues. Nothing goes over the network or to disk.
 */
public final class InProcessBroker {

	/** A connected session as the broker sees it. */
	public interface Client {
		/** Hands over a message for the session's consumer; must not block. */
		void onMessage(BytesXMLMessage message);

		/** The broker stopped: the connection is lost. */
		void onBrokerDown();
	}

	private static final Map<Integer, InProcessBroker> RUNNING = new ConcurrentHashMap<>();

	private final int port;
	private final String username;
	private final String password;
	private final AtomicLong sequence = new AtomicLong();
	private final Map<Client, Set<String>> clients = new ConcurrentHashMap<>();
	private final Map<String, BrokerQueue> queues = new ConcurrentHashMap<>();

	private InProcessBroker(int port, String username, String password) {
		this.port = port;
		this.username = username;
		this.password = password;
	}

	/** Starts a broker on the port that accepts the given user name and password. */
	public static InProcessBroker start(int port, String username, String password) {
		InProcessBroker broker = new InProcessBroker(port, username, password);
		broker.register();
		return broker;
	}

	/** The running broker on the port, or null. */
	public static InProcessBroker find(int port) {
		return RUNNING.get(port);
	}

	/** Starts this stopped broker again, with the queues and spooled messages it had. */
	public void restart() {
		register();
	}

	private void register() {
		if (RUNNING.putIfAbsent(port, this) != null) {
			throw new IllegalStateException("A broker is already running on port " + port);
		}
	}

	/** Stops the broker: its sessions lose their connection, and what their flows did not acknowledge is redelivered later. */
	public void stop() {
		if (!RUNNING.remove(port, this)) {
			return;
		}
		queues.values().forEach(BrokerQueue::unbindAll);
		Set<Client> lost = Set.copyOf(clients.keySet());
		clients.clear();
		lost.forEach(Client::onBrokerDown);
	}

	/** The name the broker gives itself to its sessions. */
	public String getName() {
		return "in-process-broker:" + port;
	}

	/** Admits a session that gives the broker's user name and password. */
	public void connect(Client client, String user, String pass) throws JCSMPErrorResponseException {
		if (!username.equals(user) || !password.equals(pass)) {
			throw new JCSMPErrorResponseException(401, 0, "Unauthorized");
		}
		clients.put(client, new CopyOnWriteArraySet<>());
	}

	public void disconnect(Client client) {
		clients.remove(client);
	}

	/** Adds a topic subscription (wildcards allowed) of a connected session. */
	public void subscribe(Client client, String subscription) {
		Set<String> subscriptions = clients.get(client);
		if (subscriptions != null) {
			subscriptions.add(subscription);
		}
	}

	/** Creates a queue; an existing one is an error unless ignoreExisting. */
	public void provision(String name, boolean exclusive, boolean ignoreExisting) throws JCSMPErrorResponseException {
		if (queues.putIfAbsent(name, new BrokerQueue(exclusive)) != null && !ignoreExisting) {
			throw new JCSMPErrorResponseException(400, 0, "Already Exists");
		}
	}

	/** Deletes a queue and what it spooled. */
	public void deprovision(String name) {
		BrokerQueue queue = queues.remove(name);
		if (queue != null) {
			queue.unbindAll();
		}
	}

	/** The queue of that name; a missing one is an error response. */
	public BrokerQueue queue(String name) throws JCSMPErrorResponseException {
		BrokerQueue queue = queues.get(name);
		if (queue == null) {
			throw new JCSMPErrorResponseException(503, 0, "Unknown Queue");
		}
		return queue;
	}

	/**
	 * Routes a message: sent to a queue it is spooled there; sent to a topic it goes once to each session
	 * with a matching subscription and is spooled to every queue with a matching topic subscription.
	 * The message is copied before this returns, so the sender may reuse it.
	 */
	public void publish(BytesXMLMessage message, Destination destination) throws JCSMPErrorResponseException {
		MessageImpl stored = MessageImpl.copyOf(message);
		stored.getWrappedMessage().setDestination(destination);
		long seq = sequence.incrementAndGet();
		if (destination instanceof Queue) {
			queue(destination.getName()).spool(seq, stored);
			return;
		}
		String topic = destination.getName();
		clients.forEach((client, subscriptions) -> {
			if (subscriptions.stream().anyMatch(s -> matches(s, topic))) {
				MessageImpl copy = MessageImpl.copyOf(stored);
				copy.getWrappedMessage().setDestination(destination);
				client.onMessage(copy);
			}
		});
		for (BrokerQueue queue : queues.values()) {
			if (queue.subscribed(topic)) {
				queue.spool(seq, stored);
			}
		}
	}

	/**
	 * True when the topic matches the subscription: levels split by '/'; '*' as a whole level, or ending a
	 * level after a prefix, matches the (rest of the) level; '>' as the last level matches one or more levels.
	 */
	public static boolean matches(String subscription, String topic) {
		String[] sub = subscription.split("/", -1);
		String[] top = topic.split("/", -1);
		for (int i = 0; i < sub.length; i++) {
			if (i == sub.length - 1 && sub[i].equals(">")) {
				return top.length > i;
			}
			if (i >= top.length) {
				return false;
			}
			boolean match = sub[i].endsWith("*")
					? top[i].startsWith(sub[i].substring(0, sub[i].length() - 1))
					: sub[i].equals(top[i]);
			if (!match) {
				return false;
			}
		}
		return sub.length == top.length;
	}
}
