package com.jalverex.messaging.util.async;

import com.jalverex.messaging.util.internal.Internal;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Thread factories used by the API's internal executors.
 */
@Internal
@ProviderType
public final class ThreadFactories {

    private ThreadFactories() {
    }

    /**
     * Creates daemon threads named after a prefix, e.g. {@code prefix-1}, {@code prefix-2}.
     */
    @Internal
    @ProviderType
    public static class NamedDaemonThreadFactory implements ThreadFactory {

        private final String name;
        private final AtomicInteger counter = new AtomicInteger(0);

        public NamedDaemonThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            final Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
