// Stand-in for the host platform: the query timer and throughput meters of one historian.
package com.garvozo.ignition.gateway.historian.metric;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.gateway.model.GatewayContext;

public record QueryMetrics(Timer operationTimer, Meter actualMeter, ProjectedMeter projectedMeter) {

    private static String key(String historianName, String metric) {
        return MetricRegistry.name("historian", historianName, metric);
    }

    public static QueryMetrics register(GatewayContext context, String historianName) {
        MetricRegistry registry = context.getMetricRegistry();
        return new QueryMetrics(
            registry.timer(key(historianName, "query")),
            registry.meter(key(historianName, "query.throughput.actual")),
            (ProjectedMeter) registry.meter(key(historianName, "query.throughput.projected"), ProjectedMeter::new));
    }

    public static void unregister(GatewayContext context, String historianName) {
        context.getMetricRegistry().removeMatching(MetricFilter.startsWith(key(historianName, "query")));
    }

    /**
     * Counts the points one query returned and the time it took.
     */
    public void update(long count, long elapsedNanos) {
        actualMeter.mark(count);
        // This meter ignores elapsedNanos and counts just like actualMeter, unlike the platform's,
        // which projects the rate from the time taken.
        projectedMeter.mark(count, elapsedNanos);
    }
}
