/*
 * Delivers publisher-readiness callbacks off the caller's thread. When the buffer reports
 * congestion release, or notifyWhenReady is called, a task is queued on a single daemon thread.
 * That task invokes the registered listener only if the publisher reports ready when the task
 * runs. The listener lives in a volatile field shared by the setter, close, isActive and the task.
 * If the executor rejects a task, the task runs on the calling thread instead. After close the
 * listener is cleared and the executor shut down, so later requests are skipped.
 */
package com.jalverex.messaging.util;

import com.jalverex.messaging.publisher.MessagePublisher;
import com.jalverex.messaging.publisher.PublisherBuffers;
import com.jalverex.messaging.publisher.PublisherHealthCheck;
import com.jalverex.messaging.util.async.ThreadFactories;
import com.jalverex.messaging.util.internal.Internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Executes notifications related to publisher readiness. The dispatcher provides only ready notification for buffer congestion release.
 */
@Internal
@ProviderType
public class PublisherCongestionNotificationDispatcher implements PublisherBuffers.BufferCongestionMonitor {

    private static final Log logger = LogFactory.getLog(PublisherCongestionNotificationDispatcher.class);

    /**
     * User callback listener waiting for publisher ready notification.
     */
    private volatile PublisherHealthCheck.PublisherReadinessListener readinessListener;

    /**
     * A publisher which triggers notification.
     */
    private final MessagePublisher messagePublisher;
    
    /**
     * A single-thread executor runs notifications one at a time in submit order. Its daemon
     * thread, named after the publisher instance, does not keep the JVM alive.
     */
    private final ExecutorService bufferCongestionNotificationExecutorService;

    /**
     * publisherInfo() is called during construction to name the thread, so the publisher must be
     * non-null and already able to report its instance name.
     */
    public PublisherCongestionNotificationDispatcher(final MessagePublisher messagePublisher) {
        this.messagePublisher = messagePublisher;
        bufferCongestionNotificationExecutorService = Executors.newSingleThreadExecutor(
        		new ThreadFactories.NamedDaemonThreadFactory(this.messagePublisher.publisherInfo().getInstanceName()+"-buffer-congestion-dispatcher"));
    }

    /**
     * Schedules notification on a publisher readiness listener. The listener is invoked only when the publisher is ready.
     */
    public final void notifyWhenReady() {
        // Both conditions are checked before a task is built. The listener is read again inside
        // the task, because it may be cleared or replaced between scheduling and running.
        if (bufferCongestionNotificationExecutorService.isShutdown() || readinessListener == null) {
            logger.debug("Skip notification on a PublisherReadinessListener, listener is not set or notification dispatcher is closed");
            return;
        }
        final Callable<Void> notification = new ScheduledPublisherCongestionReleaseNotification();
        try {
        	final Future<Void> f = bufferCongestionNotificationExecutorService.submit(notification);
        	if(null == f) {
        		if(logger.isWarnEnabled()) {
        			logger.warn(messagePublisher.publisherInfo().getInstanceName()+" could not schedule PublisherReadinessListener notification");
        		}
        	}
        } catch (final RejectedExecutionException ex) {
            // Rejection can occur if the executor shuts down between the check above and submit.
            // The task then runs synchronously on the calling thread, where it still rechecks the
            // listener and publisher readiness.
            if(logger.isWarnEnabled()) {
                logger.warn(messagePublisher.publisherInfo().getInstanceName()+" could not schedule PublisherReadinessListener notification; processing notification on a dispatcher thread");
            }
            try {
                notification.call();
            } catch (final Exception exc) {
                logger.debug("Exception by customer callback during PublisherReadinessListener notification processing", exc);
            }
        } catch (final Exception ex) {
        	if(logger.isWarnEnabled()) {
        		logger.warn(messagePublisher.publisherInfo().getInstanceName()+" could not schedule PublisherReadinessListener notification");
        	}
        }
    }

    /**
     * Active means only that a listener is set, whatever the executor state. Because close clears
     * the listener, this turns false after closing.
     */
    @Override
    public final boolean isActive() {
        return readinessListener != null;
    }

    /**
     * Cleans dispatcher resources and shuts down notification dispatcher.
     */
    public final void close() {
        // The listener is cleared first so that any task already queued skips the callback when it
        // runs, since call() reads the field at run time.
        readinessListener = null;
        if(!bufferCongestionNotificationExecutorService.isShutdown()) {
        	// shutdown neither waits for nor interrupts a running task, so a listener callback
        	// already in progress may still finish after close returns.
        	bufferCongestionNotificationExecutorService.shutdown();
        }
    }

    /**
     * A replacement applies to every task that has not yet read the field. Passing null disables
     * notification and makes isActive false.
     */
    public final void setPublisherReadinessListener(final PublisherHealthCheck.PublisherReadinessListener readinessListener) {
        this.readinessListener = readinessListener;
    }

    /**
     * Notifies user callback if one was set.
     *
     */
    @Override
    public final void onCongestionRelease(final int remainingCapacity) {
    	// This uses the same scheduling path as notifyWhenReady. The listener is only told that
    	// the publisher is ready, not how much capacity is free.
    	if (readinessListener == null || bufferCongestionNotificationExecutorService.isShutdown()) {
            logger.debug("Skip notification on a PublisherReadinessListener, listener is not set or notification dispatcher is closed");
            return;
        }

        final Callable<Void> notification = new ScheduledPublisherCongestionReleaseNotification();
        try {
        	final Future<Void> f = bufferCongestionNotificationExecutorService.submit(notification);
        	if(null == f) {
        		if(logger.isWarnEnabled()) {
        			logger.warn(messagePublisher.publisherInfo().getInstanceName()+" could not schedule PublisherReadinessListener notification");
        		}
        	}
        } catch (final RejectedExecutionException ex) {
            if(logger.isWarnEnabled()) {
                logger.warn(messagePublisher.publisherInfo().getInstanceName()+" could not schedule PublisherReadinessListener notification; processing notification on a dispatcher thread");
            }
            try {
                notification.call();
            } catch (final Exception exc) {
                logger.debug("Exception by customer callback during PublisherReadinessListener notification processing", exc);
            }
        } catch (final Exception ex) {
        	if(logger.isWarnEnabled()) {
        		logger.warn(messagePublisher.publisherInfo().getInstanceName()+" could not schedule PublisherReadinessListener notification");
        	}
        }
    }

    /**
     * Schedules event for notification dispatcher thread to invoke customer listener.
     *
     */
    @Internal
    @ProviderType
    private class ScheduledPublisherCongestionReleaseNotification implements Callable<Void> {

        ScheduledPublisherCongestionReleaseNotification() {}

        @Override
        public Void call() {
            // local copy of the volatile field
        	// The value can be changed between access times.
            final PublisherHealthCheck.PublisherReadinessListener l = readinessListener;
            // The listener was cleared by close or the setter after this task was scheduled, so
            // the task ends without calling anything.
            if (l == null) {
                logger.warn("Skip notification on a PublisherReadinessListener, listener is not set");
                return null;
            }
            try {
                // Readiness is checked when the task runs, not when it was scheduled, so a
                // publisher that became congested again in between gets no ready callback.
                if (messagePublisher !=null && messagePublisher.isReady()) {
                	l.ready();
                } else {
                    logger.debug("Skip notification on a PublisherReadinessListener, publisher is not ready");
                }

            } catch (final Exception e) {
                // User exceptions are logged at error level here. On the executor path an uncaught
                // exception would otherwise only be stored in the Future, which is never read.
                logger.error("Client code in PublisherReadinessListener:ready() thrown an exception", e);
            }
            return null;
        }
    }
}
