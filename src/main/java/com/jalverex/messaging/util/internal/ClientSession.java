package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.PubSubPlusClientException;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.XMLMessageProducer;
import com.solacesystems.jcsmp.protocol.impl.TcpClientChannel;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ClientSession is a wrapper that encapsulates both a closed connection (a disconnected session)
 * and a live connection (a connected session).
 * It allows the {@link MessagingService} to maintain a referent to a ClientSession object through
 * multiple underlying connections over the life of a MessagingService.
 */
@Internal
@ProviderType
public interface ClientSession extends JCSMPSession, MessagingServiceEventDispatcher {

    /**
     * Provides access to the default {@link XMLMessageProducer} for this session.
     */
    XMLMessageProducer getDefaultProducer();

    /**
     * Tells whether the session is connected or not.
     */
    boolean isConnected();

    /**
     * Retrieves the virtual router name of the session.
     */
    String getVirtualRouterName();

    /**
     * Allows access to the failed or successful connection attempt.
     */
    TcpClientChannel getClientChannel();

    /**
     * Tells whether the session is reconnecting or not.
     */
    boolean isReconnecting();

    /**
     * This interface is notified with the state changes of the client session.
     */
    @ProviderType
    @Internal
    interface ClientSessionStateListener {
        /**
         * The publisher notifies of the current session state change.
         *
         * @param event The object that contains details about the state change
         */
        void onClientSessionStateChange(ClientSessionStateChangeEvent event);
    }

    /**
     * An event object that encapsulates the details of the state change.
     */
    @ProviderType
    @Internal
    interface ClientSessionStateChangeEvent {
        /**
         * Returns the timestamp when the state change happened
         */
        long getTimestamp();

        /**
         * Returns the message attached to the state change
         */
        String getMessage();

        /**
         * Returns the exception attached to the state change
         */
        PubSubPlusClientException getCause();

        /**
         * Returns the new state of the session
         */
        ClientSessionState getNewSessionState();

        /**
         * Returns the old (previous) state of the session
         */
        ClientSessionState getPreviousSessionState();
    }

    /**
     * Only two states are defined. Reconnecting is reported through isReconnecting() rather than
     * as a state of its own, so a state change event carries only OPEN or CLOSED as its new and
     * previous values. A session that is reconnecting still has one of these two states, and code
     * that needs to tell a reconnect apart from a plain open session has to ask isReconnecting()
     * separately.
     */
    @ProviderType
    @Internal
    enum ClientSessionState {
        /** The client session is open */
        OPEN,
        /** The client session is closed */
        CLOSED,
    }

    /**
     * Registers an object {@code listener} to be notified when a session state related event is raised.
     */
    void addClientSessionStateListener(ClientSessionStateListener listener);

    /**
     * Removes the provided listener from the list of listeners.
     */
    void removeClientSessionStateListener(ClientSessionStateListener listener);

}
