/*
 * Declares the historian's configurable settings as typed SystemProp constants: query syntax,
 * thread count, and the embedded QuestDB servers, metrics, logging and memory limits. get()
 * gathers all eleven constants into one list for callers that need to handle them together.
 */
package com.garvozo.historian.gateway.util;

import com.garvozo.ignition.common.SystemProp;

import java.util.List;

public final class SystemProps {

    private SystemProps() {}

    /**
     * The four-argument form takes three name strings plus an explicit default. Here the default
     * is false.
     */
    public static final SystemProp<Boolean> USE_LEGACY_QUERY_SYNTAX = SystemProp.forBoolean(
        "ignition.tagHistorian.useLegacyQuerySyntax",
        "ignition.taghistorian.useLegacyQuerySyntax",
        "historian.props.useLegacyQuerySyntax",
        false
    );

    /**
     * Defaults to 1 when no value is supplied.
     */
    public static final SystemProp<Integer> MAX_THREADS = SystemProp.forInteger(
        "ignition.tagHistorian.maxThreads",
        "ignition.tags.history.maxthreads",
        "historian.props.maxThreads",
        1
    );

    /**
     * The two-argument forms give no explicit default, so the value used when nothing is set
     * depends on SystemProp.forBoolean itself. The same holds for the other two-name booleans
     * below.
     */
    public static final SystemProp<Boolean> QUESTDB_HTTP_SERVER_ENABLED = SystemProp.forBoolean(
        "historian.questdb.httpServerEnabled",
        "historian.props.questdb.httpServerEnabled"
    );

    public static final SystemProp<Boolean> QUESTDB_HTTP_MIN_SERVER_ENABLED = SystemProp.forBoolean(
        "historian.questdb.httpMinServerEnabled",
        "historian.props.questdb.httpMinServerEnabled"
    );

    public static final SystemProp<Boolean> QUESTDB_LINE_TCP_SERVER_ENABLED = SystemProp.forBoolean(
        "historian.questdb.lineTcpServerEnabled",
        "historian.props.questdb.lineTcpServerEnabled"
    );

    public static final SystemProp<Boolean> QUESTDB_PGWIRE_SERVER_ENABLED = SystemProp.forBoolean(
        "historian.questdb.pgwireServerEnabled",
        "historian.props.questdb.pgwireServerEnabled"
    );

    /**
     * Passes null for the second name, where the two settings above supply one. The default port
     * is 8812.
     */
    public static final SystemProp<Integer> QUESTDB_PGWIRE_SERVER_PORT = SystemProp.forInteger(
        "historian.questdb.pgwireServerPort",
        null,
        "historian.props.questdb.pgwireServerPort",
        8812
    );

    public static final SystemProp<Boolean> QUESTDB_METRICS_ENABLED = SystemProp.forBoolean(
        "historian.questdb.metricsEnabled",
        "historian.props.questdb.metricsEnabled"
    );

    public static final SystemProp<Boolean> QUESTDB_LOGGING_ENABLED = SystemProp.forBoolean(
        "historian.questdb.loggingEnabled",
        "historian.props.questdb.loggingEnabled"
    );

    /**
     * Defaults to 0L, unlike the percent variant below, which defaults to 10L.
     */
    public static final SystemProp<Long> QUESTDB_RAM_USAGE_LIMIT_BYTES = SystemProp.forLong(
        "historian.questdb.ramUsageLimitBytes",
        null,
        "historian.props.questdb.ramUsageLimitBytes",
        0L
    );

    public static final SystemProp<Long> QUESTDB_RAM_USAGE_LIMIT_PERCENT = SystemProp.forLong(
        "historian.questdb.ramUsageLimitPercent",
        null,
        "historian.props.questdb.ramUsageLimitPercent",
        10L
    );

    /**
     * Builds a new immutable List.of on each call. A constant added above must also be added here,
     * or callers iterating this list will not see it.
     */
    public static List<SystemProp<?>> get() {
        return List.of(
            USE_LEGACY_QUERY_SYNTAX,
            MAX_THREADS,
            QUESTDB_HTTP_SERVER_ENABLED,
            QUESTDB_HTTP_MIN_SERVER_ENABLED,
            QUESTDB_LINE_TCP_SERVER_ENABLED,
            QUESTDB_PGWIRE_SERVER_ENABLED,
            QUESTDB_PGWIRE_SERVER_PORT,
            QUESTDB_METRICS_ENABLED,
            QUESTDB_LOGGING_ENABLED,
            QUESTDB_RAM_USAGE_LIMIT_BYTES,
            QUESTDB_RAM_USAGE_LIMIT_PERCENT
        );
    }

}
