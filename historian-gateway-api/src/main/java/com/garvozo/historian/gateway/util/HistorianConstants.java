/*
 * Holds the shared string keys for the historian subsystem: a dotted logger hierarchy rooted at
 * SYSTEM_ID, MDC keys, an API tag, and metric names. Metric names are built with
 * MetricRegistry.name, which joins its non-empty parts with dots. Each field that is built from
 * another must be declared after it, because a static initializer cannot read a later field by its
 * simple name.
 */
package com.garvozo.historian.gateway.util;

import com.codahale.metrics.MetricRegistry;

public class HistorianConstants {

    public static final String SYSTEM_ID = "historian";

    // All historian logger names share the 'historian.' prefix.
    public static final String LOGGER_BASE = SYSTEM_ID;
    /**
     * Each child logger adds a segment to its parent's name; LOGGER_STORAGE_SESSIONS_NODES, for
     * example, resolves to "historian.storage.collection.sessions.nodes".
     */
    public static final String LOGGER_COLLECTOR = LOGGER_BASE + ".collector";
    public static final String LOGGER_COLLECTOR_NODES = LOGGER_COLLECTOR + ".nodes";
    public static final String LOGGER_MANAGER = LOGGER_BASE + ".manager";
    public static final String LOGGER_PROVIDER = LOGGER_BASE + ".provider";
    public static final String LOGGER_STORAGE = LOGGER_BASE + ".storage";
    public static final String LOGGER_STORAGE_STRATEGY = LOGGER_STORAGE + ".strategy";
    public static final String LOGGER_STORAGE_COLLECTION = LOGGER_STORAGE + ".collection";
    public static final String LOGGER_STORAGE_SESSIONS = LOGGER_STORAGE_COLLECTION + ".sessions";
    public static final String LOGGER_STORAGE_SESSIONS_NODES = LOGGER_STORAGE_SESSIONS + ".nodes";
    public static final String LOGGER_QUERY = LOGGER_BASE + ".query";
    public static final String LOGGER_QUERY_BROWSE = LOGGER_QUERY + ".browse";
    public static final String LOGGER_QUERY_ANNOTATION = LOGGER_QUERY + ".annotation";

    public static final String QUERY_ID_MDC = "query-id";
    public static final String STORAGE_ID_MDC = "storage-id";

    public static final String API_TAG = "historian-config";

    public static final String QUERY_TIMER_METRIC = "query";
    /**
     * This private prefix resolves to "query.throughput". The public actual and projected names
     * extend it to "query.throughput.actual" and "query.throughput.projected".
     */
    private static final String QUERY_THROUGHPUT_METRIC = MetricRegistry.name(QUERY_TIMER_METRIC, "throughput");
    public static final String QUERY_THROUGHPUT_ACTUAL_METRIC = MetricRegistry.name(QUERY_THROUGHPUT_METRIC, "actual");
    public static final String QUERY_THROUGHPUT_PROJECTED_METRIC =
            MetricRegistry.name(QUERY_THROUGHPUT_METRIC, "projected");

    public static final String STORAGE_TIMER_METRIC = "storage";
    private static final String STORAGE_THROUGHPUT_METRIC = MetricRegistry.name(STORAGE_TIMER_METRIC, "throughput");
    /**
     * Success and failure share the "actual" segment, giving "storage.throughput.actual.success"
     * and "storage.throughput.actual.failure". Projected sits beside them as
     * "storage.throughput.projected".
     */
    public static final String STORAGE_THROUGHPUT_SUCCESS_METRIC =
            MetricRegistry.name(STORAGE_THROUGHPUT_METRIC, "actual", "success");
    public static final String STORAGE_THROUGHPUT_FAILURE_METRIC =
            MetricRegistry.name(STORAGE_THROUGHPUT_METRIC, "actual", "failure");
    public static final String STORAGE_THROUGHPUT_PROJECTED_METRIC =
            MetricRegistry.name(STORAGE_THROUGHPUT_METRIC, "projected");

    /**
     * For a historian named "Core", the key is "historian.Core.status". A name that contains dots
     * adds extra segments to the key.
     */
    public static String historianStatusCheckKey(String historianName) {
        return MetricRegistry.name(SYSTEM_ID, historianName, "status");
    }

    public static String historianMetricKey(String historianName, String metric) {
        // Only the metric part is lowercased, not the historian name: ("Core", "Rows") gives
        // "historian.Core.rows". A null metric throws NullPointerException.
        return MetricRegistry.name(SYSTEM_ID, historianName, metric.toLowerCase());
    }
}
