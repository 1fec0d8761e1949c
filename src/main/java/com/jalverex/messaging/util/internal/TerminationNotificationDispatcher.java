/*
 * Delivers a termination event to an application listener at most once, on a single executor
 * thread, then closes itself. onTermination queues a task under closeLock unless an event was
 * already delivered or the dispatcher is closed. The task captures the listener when it is
 * created, calls it, and then calls close. close clears the listener and shuts the executor down,
 * letting tasks already queued finish. Together, the notified and closed flags and closeLock make
 * later events and repeated closes into no-ops.
 */
package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.async.ThreadFactories;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Internal implementation detail,
 * handles async delivery of the termination notification
 */
@Internal
@ProviderType
public class TerminationNotificationDispatcher implements LifecycleControl.TerminationNotificationListener {

    private static final Log logger = LogFactory.getLog(TerminationNotificationDispatcher.class);


    /**
     * notified limits delivery to at most once, and closed blocks any further scheduling. The
     * task reads notified without holding closeLock, which is why they are atomics.
     */
    private final AtomicBoolean notified = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final ReentrantLock closeLock = new ReentrantLock();
    /**
     * One worker thread, so queued tasks run strictly one after another on a thread named
     * termination-notification-dispatcher.
     */
    private final ExecutorService terminationNotifier = Executors.newSingleThreadExecutor(
            new ThreadFactories.NamedDaemonThreadFactory(
                    "termination-notification-dispatcher"));

    /**
     * Volatile so a listener set on one thread is seen by a task created on another; close resets
     * it to null.
     */
    private volatile LifecycleControl.TerminationNotificationListener terminationNotificationListener;

    public LifecycleControl.TerminationNotificationListener getTerminationNotificationListener() {
        return terminationNotificationListener;
    }

    public void setTerminationNotificationListener(LifecycleControl.TerminationNotificationListener terminationNotificationListener) {
        this.terminationNotificationListener = terminationNotificationListener;
    }

    @Override
    public void onTermination(final LifecycleControl.TerminationEvent e) {
        // The task is built before the lock is taken, and it snapshots the listener current at
        // that moment.
        final TerminationNotificationDispatcher.TerminationNotificationTask task = new TerminationNotificationDispatcher.TerminationNotificationTask(e);
        final ReentrantLock cLock = closeLock;
        cLock.lock();
        try {
            // Holding closeLock across this check and the submit means close cannot shut the
            // executor down in between.
            if (notified.get() || closed.get()) {
                return;
            }
            try {
                terminationNotifier.submit(task);
            }
            catch (RejectedExecutionException ex) {
                // Inside the warn-enabled branch, the task runs on the calling thread after the
                // rejection is logged. Because closeLock is reentrant, the close call the task
                // makes while this thread still holds the lock does not deadlock.
                if (logger.isWarnEnabled()) {
                    logger.warn("Could not schedule termination notification, processing notification on a dispatcher thread", ex);
                    try {
                        task.call();
                    }
                    catch (Exception er) {
                        if (logger.isErrorEnabled())
                            logger.error("termination notification operation failed", er);
                    }
                }
            }
        }
        finally {
            cLock.unlock();
        }
    }

    @Internal
    @ProviderType
    class TerminationNotificationTask implements Callable {

        final LifecycleControl.TerminationEvent event;
        /**
         * This initializer runs when the task is constructed, so the task keeps its own listener
         * even after close sets the shared field to null.
         */
        final LifecycleControl.TerminationNotificationListener listener = terminationNotificationListener;

        TerminationNotificationTask(LifecycleControl.TerminationEvent event) {
            this.event = event;
        }

        @Override
        public Object call() throws Exception {
            // The listener was captured when the task was scheduled, because the publisher closes
            // this dispatcher right after scheduling. compareAndSet ensures only the first task
            // delivers, even if several were queued.
            final LifecycleControl.TerminationNotificationListener local = listener;
            // With a null listener nothing is delivered and notified stays false, so a later event
            // can still be delivered if the dispatcher is not closed. compareAndSet lets only one
            // task pass.
            if (null != local && notified.compareAndSet(false, true)) {
                try {
                    local.onTermination(event);
                } catch (Exception ex) {
                    logger.warn("Application code throw an unhandled exception by processing termination notification", ex);
                } finally {
                    // 1. hard close everything
                    // 2. no more events should be possible
                    close();
                }
            }
            return null;
        }
    }

    public void close() {
        final ReentrantLock cLock = closeLock;
        cLock.lock();
        try {
            // compareAndSet makes close idempotent: only the first call clears the listener and
            // shuts the executor down. Tasks already queued still run, but notified stops a second
            // delivery.
            if (closed.compareAndSet(false, true)) {
                terminationNotificationListener = null;
                if (! terminationNotifier.isShutdown()) {
                    // we are ok with pending tasks to be completed including blocked threads
                    terminationNotifier.shutdown();
                }
            }
        }
        catch (Exception e) {
            logger.warn("Problem with closing termination notification dispatcher", e);
        }
        finally {
            cLock.unlock();
        }
    }
}
