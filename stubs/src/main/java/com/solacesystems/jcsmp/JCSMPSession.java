// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import com.solacesystems.jcsmp.protocol.nio.impl.ConsumerNotificationDispatcherFactory;
import com.solacesystems.jcsmp.transaction.TransactedSession;
import com.solacesystems.jcsmp.transaction.xa.XASession;

import java.util.Set;

/**
 * A connection to the broker: subscriptions, producers, consumers, flows and endpoints.
 */
public interface JCSMPSession {

	/** provision flag: an endpoint that already exists is not an error. */
	int FLAG_IGNORE_ALREADY_EXISTS = 2;
	/** subscription flag: the call returns once the broker has applied the subscription. */
	int WAIT_FOR_CONFIRM = 1;

	void addSubscription(Subscription subscription) throws JCSMPException;
	void addSubscription(Subscription subscription, boolean flag) throws JCSMPException;
	Consumer addSubscription(Subscription subscription, XMLMessageListener xmlMessageListener, ConsumerNotificationDispatcherFactory consumerNotificationDispatcherFactory) throws JCSMPException;
	void removeSubscription(Subscription subscription) throws JCSMPException;
	void removeSubscription(Subscription subscription, boolean flag) throws JCSMPException;
	void addSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException;
	void removeSubscription(Endpoint endpoint, Subscription subscription, int flags) throws JCSMPException;
	void applySubscriptions(Set<Subscription> set) throws JCSMPException;
	XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler) throws JCSMPException;
	XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler, JCSMPProducerEventHandler jcsmpProducerEventHandler) throws JCSMPException;
	XMLMessageProducer getMessageProducer() throws JCSMPException;
	XMLMessageProducer getDirectMessageProducer(JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler) throws JCSMPException;
	XMLMessageProducer createProducer(ProducerFlowProperties producerFlowProperties, JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler) throws JCSMPException;
	XMLMessageProducer createProducer(ProducerFlowProperties producerFlowProperties, JCSMPStreamingPublishEventHandler jcsmpStreamingPublishEventHandler, JCSMPProducerEventHandler jcsmpProducerEventHandler) throws JCSMPException;
	XMLMessageConsumer getMessageConsumer(XMLMessageListener xmlMessageListener) throws JCSMPException;
	XMLMessageConsumer getMessageConsumer() throws JCSMPException;
	XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler jcsmpReconnectEventHandler, XMLMessageListener xmlMessageListener) throws JCSMPException;
	XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler jcsmpReconnectEventHandler) throws JCSMPException;
	XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider subscriptionStateProvider, XMLMessageListener xmlMessageListener) throws JCSMPException;
	XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider subscriptionStateProvider) throws JCSMPException;
	XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider subscriptionStateProvider, JCSMPReconnectEventHandler jcsmpReconnectEventHandler, XMLMessageListener xmlMessageListener) throws JCSMPException;
	XMLMessageConsumer getMessageConsumer(SubscriptionStateProvider subscriptionStateProvider, JCSMPReconnectEventHandler jcsmpReconnectEventHandler) throws JCSMPException;
	JndiMessage executeJndiQuery(JndiMessage jndiMessage) throws JCSMPException;
	FlowReceiver createFlow(Endpoint endpoint, Subscription subscription, XMLMessageListener xmlMessageListener) throws JCSMPException;
	FlowReceiver createFlow(XMLMessageListener xmlMessageListener, ConsumerFlowProperties consumerFlowProperties) throws JCSMPException;
	FlowReceiver createFlow(XMLMessageListener xmlMessageListener, ConsumerFlowProperties consumerFlowProperties, EndpointProperties endpointProperties) throws JCSMPException;
	FlowReceiver createFlow(XMLMessageListener xmlMessageListener, ConsumerFlowProperties consumerFlowProperties, EndpointProperties endpointProperties, FlowEventHandler flowEventHandler) throws JCSMPException;
	void logFlowInfo(JCSMPLogLevel jcsmpLogLevel);
	void unsubscribeDurableTopicEndpoint(DurableTopicEndpoint durableTopicEndpoint) throws JCSMPException;
	void setProperty(String name, Object value) throws JCSMPException;
	Object getProperty(String name);
	CacheSession createCacheSession(CacheSessionProperties cacheSessionProperties) throws JCSMPException;
	Requestor createRequestor() throws JCSMPException;
	TopicEndpoint createNonDurableTopicEndpoint() throws JCSMPException;
	TopicEndpoint createNonDurableTopicEndpoint(String s) throws JCSMPException;
	Queue createTemporaryQueue() throws JCSMPException;
	Queue createTemporaryQueue(String s) throws JCSMPException;
	Topic createTemporaryTopic() throws JCSMPException;
	Object getCapability(CapabilityType capabilityType) throws JCSMPException;
	boolean isCapable(CapabilityType capabilityType);
	void connect() throws JCSMPException;
	Set<Subscription> getSubscriptionCache();
	void provision(Endpoint endpoint, EndpointProperties endpointProperties, long flags) throws JCSMPException;
	void deprovision(Endpoint endpoint, long timeout) throws JCSMPException;
	Browser createBrowser(BrowserProperties browserProperties) throws JCSMPException;
	Browser createBrowser(BrowserProperties browserProperties, FlowEventHandler flowEventHandler) throws JCSMPException;
	TransactedSession createTransactedSession() throws JCSMPException;
	XASession createXASession() throws JCSMPException;
	void setJmsClientId(String s, boolean b) throws JCSMPException;
	void addSubscription(Subscription subscription, JCSMPResponseListener jcsmpResponseListener, Object o) throws JCSMPException;
	void addSubscription(Endpoint endpoint, Subscription subscription, JCSMPResponseListener jcsmpResponseListener, Object o) throws JCSMPException;
	void removeSubscription(Subscription subscription, JCSMPResponseListener jcsmpResponseListener, Object o) throws JCSMPException;
	void removeSubscription(Endpoint endpoint, Subscription subscription, JCSMPResponseListener jcsmpResponseListener, Object o) throws JCSMPException;
	String getSessionName();
	void closeSession();
	boolean isClosed();
	JCSMPSessionStats getSessionStats();
	void logSessionStats(JCSMPLogLevel jcsmpLogLevel);
	void clearSubscriber() throws JCSMPException;
	void deleteSubscriber() throws JCSMPException;
	void addSubscriber() throws JCSMPException;
	void removeSubscriber() throws JCSMPException;
}
