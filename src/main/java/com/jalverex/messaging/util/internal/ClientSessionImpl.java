/*
 * Wraps a JCSMP session so that almost every ClientSession call is forwarded unchanged to it,
 * while adding three things of its own: a connected flag, listener registration that goes to a
 * SessionEventHandlerAdapter, and a separate dispatcher for client session state listeners.
 * createInstance builds the adapter first and passes it to the JCSMP factory together with the
 * properties and context, then wraps the returned session. The connected flag becomes true only
 * after connect() returns, and false after closeSession() or when the adapter reports a service
 * interruption. closeSession() also sends a CLOSED event to every registered state listener. Calls
 * that need JCSMPBasicSession-only features check the delegate's runtime type and return null or
 * false for other implementations.
 */
package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.config.profile.SolaceSessionConfiguration;
import com.solacesystems.common.SolReserved;
import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.CacheSession;
import com.solacesystems.jcsmp.CacheSessionProperties;
import com.solacesystems.jcsmp.CapabilityType;
import com.solacesystems.jcsmp.Consumer;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.Context;
import com.solacesystems.jcsmp.DurableTopicEndpoint;
import com.solacesystems.jcsmp.Endpoint;
import com.solacesystems.jcsmp.EndpointProperties;
import com.solacesystems.jcsmp.FlowEventHandler;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.InvalidPropertiesException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPLogLevel;
import com.solacesystems.jcsmp.JCSMPProducerEventHandler;
import com.solacesystems.jcsmp.JCSMPReconnectEventHandler;
import com.solacesystems.jcsmp.JCSMPResponseListener;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPSessionStats;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;
import com.solacesystems.jcsmp.JndiMessage;
import com.solacesystems.jcsmp.ProducerFlowProperties;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.Requestor;
import com.solacesystems.jcsmp.Subscription;
import com.solacesystems.jcsmp.SubscriptionStateProvider;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.TopicEndpoint;
import com.solacesystems.jcsmp.XMLMessageConsumer;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.XMLMessageProducer;
import com.solacesystems.jcsmp.impl.JCSMPBasicSession;
import com.solacesystems.jcsmp.protocol.impl.TcpClientChannel;
import com.solacesystems.jcsmp.protocol.nio.impl.ConsumerNotificationDispatcherFactory;
import com.solacesystems.jcsmp.transaction.TransactedSession;
import com.solacesystems.jcsmp.transaction.xa.XASession;

import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Holds no message state of its own; apart from the connected flag and the two listener
 * dispatchers, each result and each JCSMPException comes straight from the delegate.
 */
@Internal
@ProviderType
public class ClientSessionImpl implements ClientSession {

	/**
	 * The wrapped session that nearly every method forwards to with the same arguments.
	 */
	private final JCSMPSession delegate;
	/**
	 * Keeps the reconnection, reconnection-attempt and service-interruption listeners;
	 * createInstance also passes this same adapter to createSession.
	 */
	private final SessionEventHandlerAdapter eventDispatcher;
	/**
	 * Local view of the connection, separate from delegate.isClosed(); volatile so that a write
	 * made by one thread is seen by isConnected() on any other thread.
	 */
	private volatile boolean connected;
	/**
	 * Only closeSession() fires events through this dispatcher; the listener methods near the end
	 * of the class add to and remove from it.
	 */
	private final ClientSessionStateListenerDispatcher clientSessionStateListenerDispatcher;

	/**
	 * Shared by the nested dispatcher, which logs a warning when a state listener throws.
	 */
	private static final Log logger = LogFactory.getLog(ClientSessionImpl.class);

	/**
	 * Package-private, so outside this package instances come from createInstance; the flag starts
	 * false until connect() succeeds.
	 */
	ClientSessionImpl(JCSMPSession session, SessionEventHandlerAdapter eventDispatcher) {
		this.delegate = session;
		this.eventDispatcher = eventDispatcher;
		// The event is ignored and only the flag is cleared; nothing in this class sets it back to
		// true except a later successful connect().
		MessagingService.ServiceInterruptionListener internal = e -> this.connected = false;
		this.eventDispatcher.addServiceInterruptionListener(internal);
		// Only a JCSMPBasicSession is handed to the adapter; any other session type leaves the
		// adapter without that reference.
		if(delegate instanceof JCSMPBasicSession) {
			this.eventDispatcher.setJCSMPBasicSession((JCSMPBasicSession) delegate);
		}
        clientSessionStateListenerDispatcher = new ClientSessionStateListenerDispatcher();
    }

	/**
	 * The adapter must exist before the session, because createSession takes it as an argument;
	 * the same instance is then stored in the wrapper so that listeners added later reach it.
	 */
	public static ClientSessionImpl createInstance(SolaceSessionConfiguration properties, Context context, boolean allowSharedClientId) throws InvalidPropertiesException {
		SessionEventHandlerAdapter eventAdapter = new SessionEventHandlerAdapter();
		try {
			// InvalidPropertiesException from createSession is not caught here and reaches the
			// caller unchanged.
			return new ClientSessionImpl(JCSMPFactory.onlyInstance().createSession(properties, context, eventAdapter, allowSharedClientId), eventAdapter);
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | InvocationTargetException | NoSuchMethodException e) {
			// The reflection failures become a configuration exception that keeps the original
			// message and cause; for example a ClassNotFoundException comes out as
			// InvalidConfigurationException with that exception as its cause.
			throw new PubSubPlusClientException.InvalidConfigurationException(e.getMessage(), e);
		}
	}

	@Override
	public XMLMessageProducer getDefaultProducer() {
		if(delegate instanceof JCSMPBasicSession) {
			return ((JCSMPBasicSession) delegate).getProducer();
		}
		return null;
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public boolean isReconnecting() {
		if(delegate instanceof JCSMPBasicSession) {
			return ((JCSMPBasicSession) delegate).isReconnectInProgress();
		}
		return false;
	}

	@Override
	public String getVirtualRouterName() {
		if(delegate instanceof JCSMPBasicSession) {
			return ((JCSMPBasicSession) delegate).getVirtualRouterName();
		}
		return null;
	}

	@Override
	public TcpClientChannel getClientChannel() {
		if(delegate instanceof JCSMPBasicSession) {
			return ((JCSMPBasicSession) delegate).getClientChannel();
		}
		return null;
	}

	@Override
	public void addSubscription(Subscription subscription) throws JCSMPException {
		this.delegate.addSubscription(subscription);
	}

	@Override
	public void addSubscription(Subscription subscription, boolean flag) throws JCSMPException {
		this.delegate.addSubscription(subscription, flag);
	}

	@Override
	@SolReserved
	public Consumer addSubscription(Subscription subscription, XMLMessageListener xmlMessageListener, ConsumerNotificationDispatcherFactory consumerNotificationDispatcherFactory) throws JCSMPException {
		return this.delegate.addSubscription(subscription, xmlMessageListener, consumerNotificationDispatcherFactory);
	}

	@Override
	public void removeSubscription(Subscription subscription) throws JCSMPException {
		this.delegate.removeSubscription(subscription);
	}

	@Override
	public void removeSubscription(Subscription subscription, boolean flag) throws JCSMPException {
		this.delegate.removeSubscription(subscription, flag);
	}

	@Override
	public void addSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException {
		this.delegate.addSubscription(endpoint, subscription, flags);
	}

	@Override
	public void removeSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException {
		this.delegate.removeSubscription(endpoint, subscription, flags);
	}

	@Override
	public void applySubscriptions(Set<Subscription> set) throws JCSMPException {
		this.delegate.applySubscriptions(set);
	}

	@Override
	public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler) throws JCSMPException {
		return this.delegate.getMessageProducer(jcsmpStreamingPublishEventHandler);
	}

	@Override
	public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler, JCSMPProducerEventHandler jcsmpProducerEventHandler) throws JCSMPException {
		return this.delegate.getMessageProducer(jcsmpStreamingPublishEventHandler, jcsmpProducerEventHandler);
	}

	@Override
	public XMLMessageProducer getMessageProducer() throws JCSMPException {
		return this.delegate.getMessageProducer();
	}

	@Override
	public XMLMessageProducer getDirectMessageProducer(JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler) throws JCSMPException {
		return this.delegate.getDirectMessageProducer(jcsmpStreamingPublishEventHandler);
	}

	@Override
	@SolReserved
	public XMLMessageProducer createProducer(ProducerFlowProperties producerFlowProperties, JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler) throws JCSMPException {
		return this.delegate.createProducer(producerFlowProperties, jcsmpStreamingPublishEventHandler);
	}

	@Override
	@SolReserved
	public XMLMessageProducer createProducer(ProducerFlowProperties producerFlowProperties, JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler, JCSMPProducerEventHandler jcsmpProducerEventHandler) throws JCSMPException {
		return this.delegate.createProducer(producerFlowProperties, jcsmpStreamingPublishEventHandler, jcsmpProducerEventHandler);
	}

	@Override
	public XMLMessageConsumer getMessageConsumer(XMLMessageListener xmlMessageListener) throws JCSMPException {
		return this.delegate.getMessageConsumer(xmlMessageListener);
	}

	@Override
	public XMLMessageConsumer getMessageConsumer() throws JCSMPException {
		return this.delegate.getMessageConsumer();
	}

	@Override
	public XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler jcsmpReconnectEventHandler, XMLMessageListener xmlMessageListener) throws JCSMPException {
		return this.delegate.getMessageConsumer(jcsmpReconnectEventHandler, xmlMessageListener);
	}

	@Override
	public XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler jcsmpReconnectEventHandler) throws JCSMPException {
		return this.delegate.getMessageConsumer(jcsmpReconnectEventHandler);
	}

	@Override
	@Deprecated
	public XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider subscriptionStateProvider, XMLMessageListener xmlMessageListener) throws JCSMPException {
		return this.delegate.getMessageConsumer(subscriptionStateProvider, xmlMessageListener);
	}

	@Override
	public XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider subscriptionStateProvider) throws JCSMPException {
		return this.delegate.getMessageConsumer(subscriptionStateProvider);
	}

	@Override
	@Deprecated
	public XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider subscriptionStateProvider, JCSMPReconnectEventHandler jcsmpReconnectEventHandler, XMLMessageListener xmlMessageListener) throws JCSMPException {
		return this.delegate.getMessageConsumer(subscriptionStateProvider, jcsmpReconnectEventHandler, xmlMessageListener);
	}

	@Override
	@Deprecated
	public XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider subscriptionStateProvider, JCSMPReconnectEventHandler jcsmpReconnectEventHandler) throws JCSMPException {
		return this.delegate.getMessageConsumer(subscriptionStateProvider, jcsmpReconnectEventHandler);
	}

	@Override
	@SolReserved
	public JndiMessage executeJndiQuery(JndiMessage jndiMessage) throws JCSMPException {
		return this.delegate.executeJndiQuery(jndiMessage);
	}

	@Override
	public FlowReceiver createFlow(Endpoint endpoint, Subscription subscription, XMLMessageListener xmlMessageListener) throws JCSMPException {
		return this.delegate.createFlow(endpoint, subscription, xmlMessageListener);
	}

	@Override
	public FlowReceiver createFlow(XMLMessageListener xmlMessageListener, ConsumerFlowProperties consumerFlowProperties) throws JCSMPException {
		return this.delegate.createFlow(xmlMessageListener, consumerFlowProperties);
	}

	@Override
	public FlowReceiver createFlow(XMLMessageListener xmlMessageListener, ConsumerFlowProperties consumerFlowProperties, EndpointProperties endpointProperties) throws JCSMPException {
		return this.delegate.createFlow(xmlMessageListener, consumerFlowProperties, endpointProperties);
	}

	@Override
	public FlowReceiver createFlow(XMLMessageListener xmlMessageListener, ConsumerFlowProperties consumerFlowProperties, EndpointProperties endpointProperties, FlowEventHandler flowEventHandler) throws JCSMPException {
		return this.delegate.createFlow(xmlMessageListener, consumerFlowProperties, endpointProperties, flowEventHandler);
	}

	@Override
	public void logFlowInfo(JCSMPLogLevel jcsmpLogLevel) {
		this.delegate.logFlowInfo(jcsmpLogLevel);
	}

	@Override
	public void unsubscribeDurableTopicEndpoint(DurableTopicEndpoint durableTopicEndpoint) throws JCSMPException {
		this.delegate.unsubscribeDurableTopicEndpoint(durableTopicEndpoint);
	}

	@Override
	public void setProperty(String name, Object value) throws JCSMPException {
		this.delegate.setProperty(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return this.delegate.getProperty(name);
	}

	@Override
	public CacheSession createCacheSession(CacheSessionProperties cacheSessionProperties) throws JCSMPException {
		return this.delegate.createCacheSession(cacheSessionProperties);
	}

	@Override
	public Requestor createRequestor() throws JCSMPException {
		return this.delegate.createRequestor();
	}

	@Override
	public TopicEndpoint createNonDurableTopicEndpoint() throws JCSMPException {
		return this.delegate.createNonDurableTopicEndpoint();
	}

	@Override
	public TopicEndpoint createNonDurableTopicEndpoint(String s) throws JCSMPException {
		return this.delegate.createNonDurableTopicEndpoint(s);
	}

	@Override
	public Queue createTemporaryQueue() throws JCSMPException {
		return this.delegate.createTemporaryQueue();
	}

	@Override
	public Queue createTemporaryQueue(String s) throws JCSMPException {
		return this.delegate.createTemporaryQueue(s);
	}

	@Override
	public Topic createTemporaryTopic() throws JCSMPException {
		return this.delegate.createTemporaryTopic();
	}

	@Override
	public Object getCapability(CapabilityType capabilityType) throws JCSMPException {
		return this.delegate.getCapability(capabilityType);
	}

	@Override
	public boolean isCapable(CapabilityType capabilityType) {
		return this.delegate.isCapable(capabilityType);
	}

	@Override
	public void connect() throws JCSMPException {
		this.delegate.connect();
		this.connected = true;
	}

	@Override
	public Set<Subscription> getSubscriptionCache() {
		return this.delegate.getSubscriptionCache();
	}

	@Override
	public void provision(Endpoint endpoint, EndpointProperties endpointProperties, long flags) throws JCSMPException {
		this.delegate.provision(endpoint, endpointProperties, flags);
	}

	@Override
	public void deprovision(Endpoint endpoint, long timeout) throws JCSMPException {
		this.delegate.deprovision(endpoint, timeout);
	}

	@Override
	public Browser createBrowser(BrowserProperties browserProperties) throws JCSMPException {
		return this.delegate.createBrowser(browserProperties);
	}

	@Override
	public Browser createBrowser(BrowserProperties browserProperties, FlowEventHandler flowEventHandler) throws JCSMPException {
		return this.delegate.createBrowser(browserProperties, flowEventHandler);
	}

	@Override
	public TransactedSession createTransactedSession() throws JCSMPException {
		return this.delegate.createTransactedSession();
	}

	@Override
	@SolReserved
	public XASession createXASession() throws JCSMPException {
		return this.delegate.createXASession();
	}

	@Override
	@SolReserved
	public void setJmsClientId(String s, boolean b) throws JCSMPException {
		this.delegate.setJmsClientId(s, b);
	}

	@Override
	public void addSubscription(Subscription subscription, JCSMPResponseListener jcsmpResponseListener, Object o) throws JCSMPException {
		this.delegate.addSubscription(subscription, jcsmpResponseListener, o);
	}

	@Override
	public void addSubscription(Endpoint endpoint, Subscription subscription, JCSMPResponseListener jcsmpResponseListener, Object o) throws JCSMPException {
		this.delegate.addSubscription(endpoint, subscription, jcsmpResponseListener, o);
	}

	@Override
	public void removeSubscription(Subscription subscription, JCSMPResponseListener jcsmpResponseListener, Object o) throws JCSMPException {
		this.delegate.removeSubscription(subscription, jcsmpResponseListener, o);
	}

	@Override
	public void removeSubscription(Endpoint endpoint, Subscription subscription, JCSMPResponseListener jcsmpResponseListener, Object o) throws JCSMPException {
		this.delegate.removeSubscription(endpoint, subscription, jcsmpResponseListener, o);
	}

	@Override
	public String getSessionName() {
		return this.delegate.getSessionName();
	}

	@Override
	public void closeSession() {
		this.delegate.closeSession();
		this.connected = false;
		// Uses the one-state constructor, so the event's previous state is null and its timestamp
		// is the time it was built; listeners are notified on every call, even if the session was
		// already closed.
		clientSessionStateListenerDispatcher.onClientSessionStateChange(new ClientSessionStateChangeEventImpl(ClientSessionState.CLOSED));
	}

	@Override
	@SolReserved
	public boolean isClosed() {
		// Asks the delegate directly, unlike isConnected(), which reads the local flag.
		return this.delegate.isClosed();
	}

	@Override
	public JCSMPSessionStats getSessionStats() {
		return this.delegate.getSessionStats();
	}

	@Override
	public void logSessionStats(JCSMPLogLevel jcsmpLogLevel) {
		this.delegate.logSessionStats(jcsmpLogLevel);
	}

	@Override
	public void clearSubscriber() throws JCSMPException {
		this.delegate.clearSubscriber();
	}

	@Override
	public void deleteSubscriber() throws JCSMPException {
		this.delegate.deleteSubscriber();
	}

	@Override
	public void addSubscriber() throws JCSMPException {
		this.delegate.addSubscriber();
	}

	@Override
	public void removeSubscriber() throws JCSMPException {
		this.delegate.removeSubscriber();
	}

	@Override
	public void addReconnectionListener(MessagingService.ReconnectionListener listener) {
		this.eventDispatcher.addReconnectionListener(listener);
	}

	@Override
	public void addReconnectionListeners(Collection<MessagingService.ReconnectionListener> listeners) {
		this.eventDispatcher.addReconnectionListeners(listeners);
	}

	@Override
	public boolean removeReconnectionListener(MessagingService.ReconnectionListener listener) {
		return this.eventDispatcher.removeReconnectionListener(listener);
	}

	@Override
	public void addReconnectionAttemptListener(MessagingService.ReconnectionAttemptListener listener) {
		this.eventDispatcher.addReconnectionAttemptListener(listener);

	}

	@Override
	public void addReconnectionAttemptListeners(Collection<MessagingService.ReconnectionAttemptListener> listeners) {
		this.eventDispatcher.addReconnectionAttemptListeners(listeners);
	}

	@Override
	public boolean removeReconnectionAttemptListener(MessagingService.ReconnectionAttemptListener listener) {
		return this.eventDispatcher.removeReconnectionAttemptListener(listener);
	}

	@Override
	public void addServiceInterruptionListener(MessagingService.ServiceInterruptionListener listener) {
		// User interruption listeners go to the same adapter as the internal one added in the
		// constructor.
		this.eventDispatcher.addServiceInterruptionListener(listener);
	}

	@Override
	public boolean removeServiceInterruptionListener(MessagingService.ServiceInterruptionListener listener) {
		return this.eventDispatcher.removeServiceInterruptionListener(listener);
	}

	@Override
	public void addClientSessionStateListener(ClientSessionStateListener clientSessionStateListener) {
		this.clientSessionStateListenerDispatcher.addClientSessionStateListener(clientSessionStateListener);
	}
	@Override
	public void removeClientSessionStateListener(ClientSessionStateListener clientSessionStateListener) {
		// The boolean the dispatcher returns is dropped, so the caller cannot tell whether the
		// listener had been registered.
		this.clientSessionStateListenerDispatcher.removeClientSessionStateListener(clientSessionStateListener);
	}

	@Override
	public void removeAllListener() {
		this.eventDispatcher.removeAllListener();
		this.clientSessionStateListenerDispatcher.removeAllListener();
	}

	@Internal
	@ProviderType
	static class ClientSessionStateListenerDispatcher implements ClientSessionStateListener {

		/**
		 * The map serves only as a concurrent set; its values are always Boolean.FALSE and are
		 * never read.
		 */
		private final Map<ClientSessionStateListener, Boolean> clientSessionStateListenerMap = new ConcurrentHashMap<>();
		/**
		 * A live key view of the map, so removals and clear() through it change the map itself.
		 */
		private final Set<ClientSessionStateListener> clientSessionStateListenerView = clientSessionStateListenerMap.keySet();

		@Override
		public void onClientSessionStateChange(ClientSessionStateChangeEvent event) {
			// Iteration over a ConcurrentHashMap key set never throws
			// ConcurrentModificationException, but a listener added or removed during dispatch may
			// or may not be seen, and the order is not defined.
			clientSessionStateListenerView.forEach(l -> {
				try {
					l.onClientSessionStateChange(event);
				}
				catch (Exception ex) {
					if (logger.isWarnEnabled()) {
						logger.warn("Unhandled exception by processing of session state change event", ex);
					}
				}
			});
		}

        void addClientSessionStateListener(ClientSessionStateListener listener) {
			// Adding the same listener twice keeps one entry, so it is still notified once per
			// event.
			clientSessionStateListenerMap.put(listener, Boolean.FALSE);
        }

        boolean removeClientSessionStateListener(ClientSessionStateListener listener) {
			// Returns true only if the listener was present.
			return clientSessionStateListenerView.remove(listener);
        }

		void removeAllListener() {
			// Clearing the view empties the backing map, so no later events reach the removed
			// listeners.
			this.clientSessionStateListenerView.clear();
		}

    }

	/**
	 * Immutable event: every field is final and set once in the full constructor.
	 */
	static class ClientSessionStateChangeEventImpl implements ClientSessionStateChangeEvent {

		final long timestamp;
		final String message;
		final PubSubPlusClientException cause;
		final ClientSessionState newClientSessionState;
		final ClientSessionState previousClientSessionState;

		/**
		 * Every field is stored as given; message, cause and previous state may be null.
		 */
		ClientSessionStateChangeEventImpl(long timestamp, String message, PubSubPlusClientException cause, ClientSessionState newClientSessionState, ClientSessionState previousClientSessionState) {
			this.timestamp = timestamp;
			this.message = message;
			this.cause = cause;
			this.newClientSessionState = newClientSessionState;
			this.previousClientSessionState = previousClientSessionState;
		}

        /**
         * Uses the current time in epoch milliseconds and leaves message and cause null.
         */
        ClientSessionStateChangeEventImpl(ClientSessionState newClientSessionState, ClientSessionState previousClientSessionState) {
			this(Instant.now().toEpochMilli(), null, null, newClientSessionState, previousClientSessionState);
        }

		/**
		 * Leaves previous state null as well; closeSession() uses this form.
		 */
		ClientSessionStateChangeEventImpl(ClientSessionState newClientSessionState) {
			this(Instant.now().toEpochMilli(), null, null, newClientSessionState, null);
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public PubSubPlusClientException getCause() {
			return cause;
		}

		@Override
		public ClientSessionState getNewSessionState() {
			return newClientSessionState;
		}

		@Override
		public ClientSessionState getPreviousSessionState() {
			return previousClientSessionState;
		}
	}
}
