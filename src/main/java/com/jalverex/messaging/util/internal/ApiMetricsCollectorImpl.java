/*
 * Keeps one atomic counter per API metric, indexed by the metric's enum ordinal, so concurrent
 * callers can add to, read and zero the counts.
 */
package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.util.Manageable;

import java.util.concurrent.atomic.AtomicLongArray;

import org.osgi.annotation.versioning.ProviderType;

@Internal
@ProviderType
public class ApiMetricsCollectorImpl implements Manageable
        .ApiMetricsCollector {

    /**
     * Sized to the number of metric constants, so each ordinal maps to exactly one slot.
     */
    private final AtomicLongArray statTable = new AtomicLongArray(Manageable.ApiMetrics.Metric.values().length);

    @Override
    public long getValue(Manageable.ApiMetrics.Metric theMetric) {
        return statTable.get(theMetric.ordinal());
    }

    @Override
    public void reset() {
        // Slots are cleared one at a time, so the reset as a whole is not a single atomic step.
        for (int i = 0; i < Manageable.ApiMetrics.Metric.values().length; i++) {
            statTable.set(i, 0L);
        }
    }

    @Override
    public void incrementMetric(Manageable.ApiMetrics.Metric
                                        metric) {
        statTable.incrementAndGet(metric.ordinal());
    }

    @Override
    public void increaseMetric(Manageable.ApiMetrics.Metric
                                       metric, long delta) {
        // A negative delta lowers the count, and sums past Long.MAX_VALUE wrap to negative.
        statTable.addAndGet(metric.ordinal(), delta);
    }

}
