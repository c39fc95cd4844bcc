/*
 * Serves synthetic tag history with no stored data behind it. Browsing returns a fixed list of
 * example tag names, and each query is handed to a new SimulatorHistorianQuery. Density queries
 * report every requested path as covered over the whole requested range. The name given at
 * construction sets the query logger's MDC profile and registers the query metrics. It is also the
 * key removed from the storage-engine bridge on shutdown. The logger and metrics are built once
 * and shared by every query executor this provider creates.
 */
package com.garvozo.historian.gateway.types.simulator;

import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.historian.gateway.legacy.TagHistoryProvider;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SimulatorHistorian implements TagHistoryProvider<HistorianSettings> {
    /**
     * Each entry follows the pattern function_period_amplitude_resolution that
     * SimulatorHistorianQuery parses. The first entry is the pattern itself, so "function" matches
     * no known generator and yields error-quality values when queried. "realistic_1d" supplies
     * only a period.
     */
    private static String[] EXAMPLES = {
            "function_period_amplitude_resolution",
            "ramp_60s_100_1s",
            "square_1h_10_10s",
            "sine_10s_20_500ms",
            "cos_1m_100_1000ms",
            "realistic_1d"
    };

    private final LoggerEx queryLogger;
    private final QueryMetrics queryMetrics;

    private final String name;

    public SimulatorHistorian(GatewayContext context, String name) {
        this.name = name;
        queryLogger = LoggerEx
                .newBuilder()
                .mdcContext("profile", name)
                .build("tags.history.simulator.query");
        // One metrics registration per provider name, passed to every executor from createQuery
        // rather than registered per query.
        queryMetrics = QueryMetrics.register(context, name);
    }

    public void startup() {
    }

    public void shutdown() {
        TagHistoryStorageEngineBridge.removeInstance(getName());
    }

    public String getName() {
        return name;
    }

    @Override
    public HistorianSettings getSettings() {
        return HistorianSettings.EMPTY;
    }

    public ProfileStatus getStatus() {
        return ProfileStatus.RUNNING;
    }

    /**
     * A fresh executor per call, so simulation state (time cursor, generator positions) is never
     * shared between queries; only the logger and metrics are common.
     */
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> paths, QueryController controller) {
        return new SimulatorHistorianQuery(controller, paths, queryLogger, queryMetrics);
    }

    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        List<Result> results = new ArrayList<>();
        for (String ex : EXAMPLES) {
            // Each example becomes a child of root under a "tag" component, the same component the
            // query reads back in conditionPath; the filter argument is not consulted.
            results.add(new BasicResult(root.extend("tag", ex), false));
        }
        return Results.of(results);
    }

    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        List<Timeline> tl = new ArrayList<>();

        // One timeline per requested path, in the same order, each a single segment from start to
        // end, because values can be generated for any instant.
        for (int i = 0; i < paths.size(); i++) {
            Timeline t = new Timeline();
            t.addSegment(start.getTime(), end.getTime());
            tl.add(t);
        }

        return new TimelineSet(tl);
    }
}
