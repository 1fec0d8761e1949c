package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Synchronous life cycle of a messaging resource: start, terminate and the states in between.
 */
@ProviderType
public interface LifecycleControl {

    /**
     * Starts the resource, blocking until it is started.
     *
     * @return the started resource
     * @throws PubSubPlusClientException if the start failed
     */
    LifecycleControl start() throws PubSubPlusClientException;

    /**
     * Terminates the resource, blocking at most for the grace period.
     *
     * @param gracePeriod time in milliseconds to finish pending work; 0 terminates at once
     * @throws PubSubPlusClientException if the termination could not complete all work
     */
    void terminate(long gracePeriod) throws PubSubPlusClientException;

    /**
     * @return true once started and not terminated
     */
    boolean isRunning();

    /**
     * @return true while a graceful termination is in progress
     */
    boolean isTerminating();

    /**
     * @return true once terminated
     */
    boolean isTerminated();

    /**
     * Sets the listener told when the resource terminates without being asked to, e.g. on
     * service interruption.
     *
     * @param listener the listener, or null to remove it
     */
    void setTerminationNotificationListener(TerminationNotificationListener listener);

    /**
     * Listener for unsolicited terminations.
     */
    @FunctionalInterface
    interface TerminationNotificationListener {

        /**
         * Called at most once, asynchronously, when the resource terminated.
         *
         * @param e what happened
         */
        void onTermination(TerminationEvent e);
    }

    /**
     * Describes an unsolicited termination.
     */
    interface TerminationEvent {

        /**
         * @return the time of the event in epoch milliseconds
         */
        long getTimestamp();

        /**
         * @return a description of the event
         */
        String getMessage();

        /**
         * @return the cause, may be null
         */
        PubSubPlusClientException getCause();
    }
}
