/*
 * Turns session connection events into calls on the service's listeners. handleEvent logs each
 * event, then wraps its info and optional exception in one TerminationEventImpl stamped with the
 * current time, and hands that object to every listener in one of three sets, chosen by the event
 * kind. Listeners are held in copy-on-write sets, so they can be added or removed on any thread
 * while a dispatch is running, because each dispatch loops over a snapshot. The session reference
 * is read only for the log line, so events handled before it is set are still dispatched. A
 * listener that throws is logged and skipped, and the remaining listeners still get the event.
 */
package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.SessionEventArgs;
import com.solacesystems.jcsmp.SessionEventHandler;
import com.solacesystems.jcsmp.impl.JCSMPBasicSession;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Receives the connection events of a session and fans them out to the service's listeners: a
 * session down for good to the {@link MessagingService.ServiceInterruptionListener}s, a reconnect
 * attempt to the {@link MessagingService.ReconnectionAttemptListener}s and a done reconnect to the
 * {@link MessagingService.ReconnectionListener}s.
 */
@Internal
@ProviderType
public class SessionEventHandlerAdapter implements SessionEventHandler, MessagingServiceEventDispatcher {

    private static final Log logger = LogFactory.getLog(SessionEventHandlerAdapter.class);

    /**
     * Ordered sets: listeners are told in the order they were added, each once.
     */
    private final Set<MessagingService.ServiceInterruptionListener> interruptionListeners = new CopyOnWriteArraySet<>();
    private final Set<MessagingService.ReconnectionAttemptListener> reconnectionAttemptListeners = new CopyOnWriteArraySet<>();
    private final Set<MessagingService.ReconnectionListener> reconnectionListeners = new CopyOnWriteArraySet<>();

    /**
     * Volatile, so the thread handling events sees a session set by another thread; it is null
     * until setJCSMPBasicSession runs.
     */
    private volatile JCSMPBasicSession session;

    void setJCSMPBasicSession(JCSMPBasicSession session) {
        this.session = session;
    }

    @Override
    public void handleEvent(SessionEventArgs event) {
        // Reads the volatile field once, so the null check and the getSessionName call use the
        // same reference.
        final JCSMPBasicSession s = session;
        if (logger.isInfoEnabled()) {
            logger.info("Session " + (s == null ? "" : s.getSessionName()) + " event " + event.getEvent() + ": " + event.getInfo());
        }
        // The exception is optional; when there is none, the event's cause is null instead of a
        // wrapped exception.
        final JCSMPException cause = event.getException();
        // One event object is shared by all listeners of this dispatch. Its timestamp is the time
        // this handler ran.
        final MessagingService.ServiceEvent serviceEvent = new TerminationEventImpl(System.currentTimeMillis(), event.getInfo(),
                cause == null ? null : PubSubPlusClientException.of(cause));
        switch (event.getEvent()) {
            case DOWN_ERROR:
                notifyAll(interruptionListeners, l -> l.onServiceInterrupted(serviceEvent));
                break;
            case RECONNECTING:
                notifyAll(reconnectionAttemptListeners, l -> l.onReconnecting(serviceEvent));
                break;
            case RECONNECTED:
                notifyAll(reconnectionListeners, l -> l.onReconnected(serviceEvent));
                break;
            // Any other session event is only logged and reaches no listener.
            default:
                break;
        }
    }

    /**
     * Calls listeners one after another on the calling thread, in the sets' insertion order.
     * Catching Exception per listener means one failing listener doesn't stop the rest; an Error
     * still escapes.
     */
    private static <L> void notifyAll(Set<L> listeners, Consumer<L> call) {
        for (L listener : listeners) {
            try {
                call.accept(listener);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Unhandled exception by processing of service event", e);
                }
            }
        }
    }

    @Override
    public void addReconnectionListener(MessagingService.ReconnectionListener listener) {
        // Rejects null before it reaches the set. Adding a listener that is already present leaves
        // the set unchanged, so that listener is still told only once.
        Validation.nullIllegal(listener, "Reconnection listener can't be null");
        reconnectionListeners.add(listener);
    }

    @Override
    public void addReconnectionListeners(Collection<MessagingService.ReconnectionListener> listeners) {
        Validation.nullIllegal(listeners, "Reconnection listeners can't be null");
        // Each element goes through the single-listener add, so a null element throws partway
        // through and the elements before it stay registered.
        listeners.forEach(this::addReconnectionListener);
    }

    @Override
    public boolean removeReconnectionListener(MessagingService.ReconnectionListener listener) {
        // Returns false when the listener was never registered; the argument is not null-checked
        // here.
        return reconnectionListeners.remove(listener);
    }

    @Override
    public void addReconnectionAttemptListener(MessagingService.ReconnectionAttemptListener listener) {
        Validation.nullIllegal(listener, "Reconnection attempt listener can't be null");
        reconnectionAttemptListeners.add(listener);
    }

    @Override
    public void addReconnectionAttemptListeners(Collection<MessagingService.ReconnectionAttemptListener> listeners) {
        Validation.nullIllegal(listeners, "Reconnection attempt listeners can't be null");
        listeners.forEach(this::addReconnectionAttemptListener);
    }

    @Override
    public boolean removeReconnectionAttemptListener(MessagingService.ReconnectionAttemptListener listener) {
        return reconnectionAttemptListeners.remove(listener);
    }

    @Override
    public void addServiceInterruptionListener(MessagingService.ServiceInterruptionListener listener) {
        Validation.nullIllegal(listener, "Service interruption listener can't be null");
        interruptionListeners.add(listener);
    }

    @Override
    public boolean removeServiceInterruptionListener(MessagingService.ServiceInterruptionListener listener) {
        return interruptionListeners.remove(listener);
    }

    @Override
    public void removeAllListener() {
        // Clears the three sets one after another. A dispatch that is already looping keeps its
        // snapshot and can still reach the listeners removed here.
        interruptionListeners.clear();
        reconnectionAttemptListeners.clear();
        reconnectionListeners.clear();
    }
}
