// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.jalverex.stubs.broker.InProcessBroker;
import com.solacesystems.jcsmp.*;
import com.solacesystems.jcsmp.protocol.impl.TcpClientChannel;
import com.solacesystems.jcsmp.protocol.nio.impl.ConsumerNotificationDispatcherFactory;
import com.solacesystems.jcsmp.statistics.StatType;
import com.solacesystems.jcsmp.transaction.TransactedSession;
import com.solacesystems.jcsmp.transaction.xa.XASession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.net.ConnectException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A session with the in-process broker named by its host property ({@code tcp:localhost:PORT}). When the
 * broker stops, the session retries as its client channel properties say (RECONNECTING before each attempt),
 * then either reconnects (RECONNECTED; subscriptions and flows are restored) or goes down for good (DOWN_ERROR).
 * Sends made while it reconnects wait for the outcome.
 */
public class JCSMPBasicSession implements JCSMPSession, InProcessBroker.Client {

	private static final Log logger = LogFactory.getLog(JCSMPBasicSession.class);

	private final JCSMPProperties properties;
	private final SessionEventHandler handler;
	private final JCSMPSessionStats stats = new JCSMPSessionStats();
	private final Set<String> subscriptions = new CopyOnWriteArraySet<>();
	private final List<JCSMPXMLMessageProducer> producers = new CopyOnWriteArrayList<>();
	private final List<FlowReceiverImpl> flows = new CopyOnWriteArrayList<>();
	private final Set<String> temporaryQueues = ConcurrentHashMap.newKeySet();
	private volatile JCSMPXMLMessageConsumer consumer;
	private volatile JCSMPXMLMessageProducer defaultProducer;
	private volatile String routerName;
	/* guarded by this */
	private InProcessBroker broker;
	private boolean reconnecting;
	private boolean closed;
	private Thread reconnector;

	public JCSMPBasicSession(JCSMPProperties properties, SessionEventHandler handler) {
		this.properties = properties;
		this.handler = handler;
	}

	/** An independent copy of a message: headers, user properties and payload; the two flags change nothing here. */
	public static JCSMPGenericXMLMessage createGenericXMLMessage(JCSMPGenericXMLMessage src, boolean flag1, boolean flag2) {
		return new JCSMPGenericXMLMessage(src);
	}

	/** The session's default producer, made by the first getDirectMessageProducer; null before. */
	public JCSMPXMLMessageProducer getProducer() {
		return defaultProducer;
	}

	public synchronized boolean isReconnectInProgress() {
		return reconnecting;
	}

	/** The name of the broker the session is or was connected to. */
	public String getVirtualRouterName() {
		return routerName;
	}

	public TcpClientChannel getClientChannel() {
		throw unsupported("getClientChannel()");
	}

	// ---- connection

	@Override
	public void connect() throws JCSMPException {
		synchronized (this) {
			if (closed) {
				throw new ClosedFacilityException("Session is closed");
			}
			if (broker != null) {
				return;
			}
		}
		InProcessBroker found = attach();
		synchronized (this) {
			broker = found;
			notifyAll();
		}
	}

	/** One connection attempt: finds the broker of the host's port, logs in and applies the subscriptions. */
	private InProcessBroker attach() throws JCSMPException {
		stats.incStat(StatType.TOTAL_CONNECTION_ATTEMPTS);
		String host = properties.getStringProperty(JCSMPProperties.HOST);
		InProcessBroker found = findBroker(host);
		if (found == null) {
			throw new JCSMPTransportException("Error communicating with the router. Cannot connect to " + host,
					new ConnectException("Connection refused"));
		}
		found.connect(this, properties.getStringProperty(JCSMPProperties.USERNAME), properties.getStringProperty(JCSMPProperties.PASSWORD));
		subscriptions.forEach(s -> found.subscribe(this, s));
		routerName = found.getName();
		return found;
	}

	/** The running broker for the first of the hosts, [tcp:|tcps:]localhost:PORT, or null. */
	private static InProcessBroker findBroker(String hosts) {
		String address = hosts == null ? "" : hosts.split(",")[0].trim().replaceFirst("^tcps?:(//)?", "");
		int colon = address.lastIndexOf(':');
		String name = colon < 0 ? address : address.substring(0, colon);
		if (colon < 0 || !(name.equals("localhost") || name.equals("127.0.0.1"))) {
			return null;
		}
		try {
			return InProcessBroker.find(Integer.parseInt(address.substring(colon + 1)));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void onBrokerDown() {
		Thread thread = new Thread(this::reconnect, "reconnect-" + getSessionName());
		thread.setDaemon(true);
		synchronized (this) {
			if (closed || broker == null) {
				return;
			}
			broker = null;
			reconnecting = true;
			reconnector = thread;
		}
		flows.forEach(FlowReceiverImpl::connectionLost);
		thread.start();
	}

	private void reconnect() {
		JCSMPChannelProperties channel = (JCSMPChannelProperties) properties.getProperty(JCSMPProperties.CLIENT_CHANNEL);
		JCSMPException cause = new JCSMPTransportException("Error communicating with the router. Connection lost",
				new ConnectException("Connection reset"));
		for (int attempt = 1; channel.getReconnectRetries() < 0 || attempt <= channel.getReconnectRetries(); attempt++) {
			event(SessionEvent.RECONNECTING, "Reconnecting, attempt " + attempt, cause);
			try {
				Thread.sleep(channel.getReconnectRetryWaitInMillis());
				InProcessBroker found = attach();
				synchronized (this) {
					if (closed) {
						found.disconnect(this);
						return;
					}
					broker = found;
					reconnecting = false;
					notifyAll();
				}
				flows.forEach(f -> f.reconnected(found));
				event(SessionEvent.RECONNECTED, "Reconnected to " + found.getName(), null);
				return;
			}
			catch (InterruptedException e) {
				return;
			}
			catch (JCSMPException e) {
				cause = e;
			}
		}
		down(cause);
	}

	/** The session is down for good: its producers, consumer and flows are closed. */
	private void down(JCSMPException cause) {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			reconnecting = false;
			notifyAll();
		}
		flows.forEach(f -> f.down(cause));
		producers.forEach(JCSMPXMLMessageProducer::close);
		JCSMPXMLMessageConsumer current = consumer;
		if (current != null) {
			current.fail(cause);
			current.close();
		}
		event(SessionEvent.DOWN_ERROR, "Session down: " + cause.getMessage(), cause);
	}

	private void event(SessionEvent event, String info, JCSMPException cause) {
		if (handler == null) {
			return;
		}
		try {
			handler.handleEvent(new SessionEventArgs(event, info, cause));
		}
		catch (RuntimeException e) {
			logger.warn("Session event handler failed", e);
		}
	}

	/** The broker to send to; while the session reconnects, waits for the outcome. */
	synchronized InProcessBroker awaitBroker() throws JCSMPException {
		while (reconnecting && !closed) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new JCSMPInterruptedException("Interrupted while the session reconnects", e);
			}
		}
		return connectedBroker();
	}

	private synchronized InProcessBroker connectedBroker() throws JCSMPException {
		if (closed) {
			throw new ClosedFacilityException("Session is closed");
		}
		if (broker == null) {
			throw new JCSMPTransportException("Session is not connected", null);
		}
		return broker;
	}

	/** Closes the producers, the consumer and the flows (what they did not acknowledge is redelivered), then disconnects. */
	@Override
	public void closeSession() {
		InProcessBroker current;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			current = broker;
			broker = null;
			notifyAll();
			if (reconnector != null) {
				reconnector.interrupt();
			}
		}
		flows.forEach(FlowReceiverImpl::close);
		producers.forEach(JCSMPXMLMessageProducer::close);
		JCSMPXMLMessageConsumer direct = consumer;
		if (direct != null) {
			direct.close();
		}
		if (current != null) {
			current.disconnect(this);
			temporaryQueues.forEach(current::deprovision);
		}
	}

	@Override
	public synchronized boolean isClosed() {
		return closed;
	}

	// ---- statistics

	@Override
	public JCSMPSessionStats getSessionStats() {
		return stats;
	}

	void countSent(long bytes, DeliveryMode mode) {
		stats.incStat(StatType.TOTAL_MSGS_SENT);
		stats.incStat(StatType.TOTAL_BYTES_SENT, bytes);
		boolean persistent = mode == DeliveryMode.PERSISTENT;
		boolean nonPersistent = mode == DeliveryMode.NON_PERSISTENT;
		stats.incStat(persistent ? StatType.RELIABLE_PERSISTENT_MSGS_SENT
				: nonPersistent ? StatType.RELIABLE_NONPERSISTENT_MSGS_SENT : StatType.RELIABLE_DIRECT_MSGS_SENT);
		stats.incStat(persistent ? StatType.RELIABLE_PERSISTENT_BYTES_SENT
				: nonPersistent ? StatType.RELIABLE_NONPERSISTENT_BYTES_SENT : StatType.RELIABLE_DIRECT_BYTES_SENT, bytes);
	}

	void countReceived(BytesXMLMessage message, StatType messages, StatType bytes) {
		long size = (long) message.getContentLength() + message.getAttachmentContentLength();
		stats.incStat(StatType.TOTAL_MSGS_RECVED);
		stats.incStat(StatType.TOTAL_BYTES_RECVED, size);
		stats.incStat(messages);
		stats.incStat(bytes, size);
	}

	// ---- producing

	@Override
	public XMLMessageProducer getDirectMessageProducer(JCSMPStreamingPublishEventHandler handler) throws JCSMPException {
		JCSMPXMLMessageProducer producer = newProducer(handler);
		synchronized (this) {
			if (defaultProducer == null) {
				defaultProducer = producer;
			}
		}
		return producer;
	}

	@Override
	public XMLMessageProducer createProducer(ProducerFlowProperties flowProperties, JCSMPStreamingPublishEventHandler handler, JCSMPProducerEventHandler producerHandler) throws JCSMPException {
		return newProducer(handler);
	}

	private JCSMPXMLMessageProducer newProducer(JCSMPStreamingPublishEventHandler handler) throws JCSMPException {
		if (isClosed()) {
			throw new ClosedFacilityException("Session is closed");
		}
		JCSMPXMLMessageProducer producer = new JCSMPXMLMessageProducer(this, handler);
		producers.add(producer);
		return producer;
	}

	synchronized void removeProducer(JCSMPXMLMessageProducer producer) {
		producers.remove(producer);
		if (defaultProducer == producer) {
			defaultProducer = null;
		}
	}

	// ---- direct consuming

	@Override
	public XMLMessageConsumer getMessageConsumer(XMLMessageListener listener) throws JCSMPException {
		if (isClosed()) {
			throw new ClosedFacilityException("Session is closed");
		}
		JCSMPXMLMessageConsumer previous = consumer;
		if (previous != null) {
			previous.close();
		}
		consumer = new JCSMPXMLMessageConsumer(this, listener);
		return consumer;
	}

	synchronized void removeConsumer(JCSMPXMLMessageConsumer closed) {
		if (consumer == closed) {
			consumer = null;
		}
	}

	@Override
	public void onMessage(BytesXMLMessage message) {
		JCSMPXMLMessageConsumer current = consumer;
		if (current != null) {
			current.deliver(message);
		}
	}

	@Override
	public void addSubscription(Subscription subscription) throws JCSMPException {
		String topic = topic(subscription);
		subscriptions.add(topic);
		InProcessBroker current = currentBroker();
		if (current != null) {
			current.subscribe(this, topic);
		}
	}

	private synchronized InProcessBroker currentBroker() {
		return broker;
	}

	private static String topic(Subscription subscription) {
		if (subscription instanceof Topic topic) {
			return topic.getName();
		}
		throw new IllegalArgumentException("Not a topic subscription: " + subscription);
	}

	// ---- queues and flows

	@Override
	public void provision(Endpoint endpoint, EndpointProperties endpointProperties, long flags) throws JCSMPException {
		// Only queues can be provisioned in this stub; the real JCSMP session also provisions
		// topic endpoints.
		if (!(endpoint instanceof Queue)) {
			throw unsupported("provision of " + endpoint);
		}
		connectedBroker().provision(endpoint.getName(), exclusive(endpointProperties), (flags & FLAG_IGNORE_ALREADY_EXISTS) != 0);
	}

	private static boolean exclusive(EndpointProperties endpointProperties) {
		Integer type = endpointProperties == null ? null : endpointProperties.getAccessType();
		return type == null || type == EndpointProperties.ACCESSTYPE_EXCLUSIVE;
	}

	@Override
	public void addSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException {
		connectedBroker().queue(endpoint.getName()).addSubscription(topic(subscription));
	}

	/** A non-durable queue; it is made on the broker when a flow binds to it and deleted when the session closes. */
	@Override
	public Queue createTemporaryQueue(String name) throws JCSMPException {
		return new QueueImpl(name, false);
	}

	/**
	 * A flow bound to the queue of the flow properties (a missing durable queue is an error response; a
	 * non-durable one is made), created stopped.
	 */
	@Override
	public FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties flowProperties, EndpointProperties endpointProperties, FlowEventHandler flowHandler) throws JCSMPException {
		Endpoint endpoint = flowProperties.getEndpoint();
		if (!(endpoint instanceof Queue)) {
			throw unsupported("createFlow on " + endpoint);
		}
		InProcessBroker current = connectedBroker();
		if (!endpoint.isDurable()) {
			current.provision(endpoint.getName(), exclusive(endpointProperties), true);
			temporaryQueues.add(endpoint.getName());
		}
		FlowReceiverImpl flow = new FlowReceiverImpl(this, listener, flowProperties, flowHandler);
		flows.add(flow);
		try {
			flow.bind(current);
		}
		catch (JCSMPErrorResponseException e) {
			flow.close();
			throw e;
		}
		return flow;
	}

	void removeFlow(FlowReceiverImpl flow) {
		flows.remove(flow);
	}

	// ---- properties

	@Override
	public Object getProperty(String name) {
		return properties.getProperty(name);
	}

	@Override
	public void setProperty(String name, Object value) throws JCSMPException {
		properties.setProperty(name, value);
	}

	@Override
	public String getSessionName() {
		return properties.getStringProperty(JCSMPProperties.SESSION_NAME);
	}

	// ---- what the library's use never reaches

	private static UnsupportedOperationException unsupported(String what) {
		return new UnsupportedOperationException("JCSMPSession." + what + " is not supported by the stand-in");
	}

	/**
	 * Each method from here on throws UnsupportedOperationException in this stub, while the real
	 * JCSMP session implements them, for example subscription removal, unnamed temporary queues,
	 * browsers, transacted sessions and statistics logging.
	 */
	@Override public void addSubscription(Subscription subscription, boolean waitForConfirm) throws JCSMPException { throw unsupported("addSubscription(Subscription, boolean)"); }
	@Override public void removeSubscription(Subscription subscription) throws JCSMPException { throw unsupported("removeSubscription(Subscription)"); }
	@Override public void removeSubscription(Subscription subscription, boolean waitForConfirm) throws JCSMPException { throw unsupported("removeSubscription(Subscription, boolean)"); }
	@Override public Set<Subscription> getSubscriptionCache() { throw unsupported("getSubscriptionCache()"); }
	@Override public void removeSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException { throw unsupported("removeSubscription(Endpoint, Subscription, int)"); }
	@Override public Queue createTemporaryQueue() throws JCSMPException { throw unsupported("createTemporaryQueue()"); }
	@Override public Consumer addSubscription(Subscription subscription, XMLMessageListener listener, ConsumerNotificationDispatcherFactory factory) throws JCSMPException { throw unsupported("addSubscription(Subscription, XMLMessageListener, ConsumerNotificationDispatcherFactory)"); }
	@Override public void applySubscriptions(Set<Subscription> set) throws JCSMPException { throw unsupported("applySubscriptions(Set)"); }
	@Override public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler handler) throws JCSMPException { throw unsupported("getMessageProducer(JCSMPStreamingPublishEventHandler)"); }
	@Override public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler handler, JCSMPProducerEventHandler producerHandler) throws JCSMPException { throw unsupported("getMessageProducer(JCSMPStreamingPublishEventHandler, JCSMPProducerEventHandler)"); }
	@Override public XMLMessageProducer getMessageProducer() throws JCSMPException { throw unsupported("getMessageProducer()"); }
	@Override public XMLMessageProducer createProducer(ProducerFlowProperties flowProperties, JCSMPStreamingPublishEventHandler handler) throws JCSMPException { throw unsupported("createProducer(ProducerFlowProperties, JCSMPStreamingPublishEventHandler)"); }
	@Override public XMLMessageConsumer getMessageConsumer() throws JCSMPException { throw unsupported("getMessageConsumer()"); }
	@Override public XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler reconnectHandler, XMLMessageListener listener) throws JCSMPException { throw unsupported("getMessageConsumer(JCSMPReconnectEventHandler, XMLMessageListener)"); }
	@Override public XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler reconnectHandler) throws JCSMPException { throw unsupported("getMessageConsumer(JCSMPReconnectEventHandler)"); }
	@Override public XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider provider, XMLMessageListener listener) throws JCSMPException { throw unsupported("getMessageConsumer(SubscriptionStateProvider, XMLMessageListener)"); }
	@Override public XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider provider) throws JCSMPException { throw unsupported("getMessageConsumer(SubscriptionStateProvider)"); }
	@Override public XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider provider, JCSMPReconnectEventHandler reconnectHandler, XMLMessageListener listener) throws JCSMPException { throw unsupported("getMessageConsumer(SubscriptionStateProvider, JCSMPReconnectEventHandler, XMLMessageListener)"); }
	@Override public XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider provider, JCSMPReconnectEventHandler reconnectHandler) throws JCSMPException { throw unsupported("getMessageConsumer(SubscriptionStateProvider, JCSMPReconnectEventHandler)"); }
	@Override public JndiMessage executeJndiQuery(JndiMessage message) throws JCSMPException { throw unsupported("executeJndiQuery(JndiMessage)"); }
	@Override public FlowReceiver createFlow(Endpoint endpoint, Subscription subscription, XMLMessageListener listener) throws JCSMPException { throw unsupported("createFlow(Endpoint, Subscription, XMLMessageListener)"); }
	@Override public FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties flowProperties) throws JCSMPException { throw unsupported("createFlow(XMLMessageListener, ConsumerFlowProperties)"); }
	@Override public FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties flowProperties, EndpointProperties endpointProperties) throws JCSMPException { throw unsupported("createFlow(XMLMessageListener, ConsumerFlowProperties, EndpointProperties)"); }
	@Override public void logFlowInfo(JCSMPLogLevel level) { throw unsupported("logFlowInfo(JCSMPLogLevel)"); }
	@Override public void unsubscribeDurableTopicEndpoint(DurableTopicEndpoint endpoint) throws JCSMPException { throw unsupported("unsubscribeDurableTopicEndpoint(DurableTopicEndpoint)"); }
	@Override public CacheSession createCacheSession(CacheSessionProperties cacheProperties) throws JCSMPException { throw unsupported("createCacheSession(CacheSessionProperties)"); }
	@Override public Requestor createRequestor() throws JCSMPException { throw unsupported("createRequestor()"); }
	@Override public TopicEndpoint createNonDurableTopicEndpoint() throws JCSMPException { throw unsupported("createNonDurableTopicEndpoint()"); }
	@Override public TopicEndpoint createNonDurableTopicEndpoint(String name) throws JCSMPException { throw unsupported("createNonDurableTopicEndpoint(String)"); }
	@Override public Topic createTemporaryTopic() throws JCSMPException { throw unsupported("createTemporaryTopic()"); }
	@Override public Object getCapability(CapabilityType type) throws JCSMPException { throw unsupported("getCapability(CapabilityType)"); }
	@Override public boolean isCapable(CapabilityType type) { throw unsupported("isCapable(CapabilityType)"); }
	@Override public void deprovision(Endpoint endpoint, long flags) throws JCSMPException { throw unsupported("deprovision(Endpoint, long)"); }
	@Override public Browser createBrowser(BrowserProperties browserProperties) throws JCSMPException { throw unsupported("createBrowser(BrowserProperties)"); }
	@Override public Browser createBrowser(BrowserProperties browserProperties, FlowEventHandler flowHandler) throws JCSMPException { throw unsupported("createBrowser(BrowserProperties, FlowEventHandler)"); }
	@Override public TransactedSession createTransactedSession() throws JCSMPException { throw unsupported("createTransactedSession()"); }
	@Override public XASession createXASession() throws JCSMPException { throw unsupported("createXASession()"); }
	@Override public void setJmsClientId(String clientId, boolean flag) throws JCSMPException { throw unsupported("setJmsClientId(String, boolean)"); }
	@Override public void addSubscription(Subscription subscription, JCSMPResponseListener listener, Object context) throws JCSMPException { throw unsupported("addSubscription(Subscription, JCSMPResponseListener, Object)"); }
	@Override public void addSubscription(Endpoint endpoint, Subscription subscription, JCSMPResponseListener listener, Object context) throws JCSMPException { throw unsupported("addSubscription(Endpoint, Subscription, JCSMPResponseListener, Object)"); }
	@Override public void removeSubscription(Subscription subscription, JCSMPResponseListener listener, Object context) throws JCSMPException { throw unsupported("removeSubscription(Subscription, JCSMPResponseListener, Object)"); }
	@Override public void removeSubscription(Endpoint endpoint, Subscription subscription, JCSMPResponseListener listener, Object context) throws JCSMPException { throw unsupported("removeSubscription(Endpoint, Subscription, JCSMPResponseListener, Object)"); }
	@Override public void logSessionStats(JCSMPLogLevel level) { throw unsupported("logSessionStats(JCSMPLogLevel)"); }
	@Override public void clearSubscriber() throws JCSMPException { throw unsupported("clearSubscriber()"); }
	@Override public void deleteSubscriber() throws JCSMPException { throw unsupported("deleteSubscriber()"); }
	@Override public void addSubscriber() throws JCSMPException { throw unsupported("addSubscriber()"); }
	@Override public void removeSubscriber() throws JCSMPException { throw unsupported("removeSubscriber()"); }
}
