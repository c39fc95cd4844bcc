// Stand-in for the host platform: a meter of the rate an operation would reach if it ran without
// pause, from counts and the time they took.
package com.garvozo.ignition.gateway.historian.metric;

import com.codahale.metrics.Meter;

public class ProjectedMeter extends Meter {

    private long count;
    private long nanos;

    public synchronized void mark(long n, long durationNanos) {
        count += n;
        nanos += durationNanos;
        mark(n);
    }

    /**
     * Items per second over the time that was spent on them.
     */
    public synchronized double getProjectedRate() {
        return nanos == 0 ? 0 : count * 1e9 / nanos;
    }
}
