// Stand-in for the host platform: a meter of the rate an operation would reach if it ran without
// pause, from counts and the time they took.
package com.garvozo.ignition.gateway.historian.metric;

import com.codahale.metrics.Meter;

public class ProjectedMeter extends Meter {

    public void mark(long n, long durationNanos) {
        mark(n);
    }
}
