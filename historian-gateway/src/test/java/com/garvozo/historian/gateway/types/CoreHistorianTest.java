/*
 * Runs every job inherited from StoringHistorianJobs against the core historian, which keeps its
 * data in a QuestDB server, and adds three checks of its own: a native aggregate query, a browse
 * split into pages by a continuation point, and pruning of old partitions. The settings field is
 * read by settings() when start() builds the historian, so a test that needs other settings
 * replaces it before calling start(). QuestDB applies writes a moment after they are stored, so
 * reads of new data go through assertEventually.
 */
package com.garvozo.historian.gateway.types;

import com.garvozo.historian.common.model.data.AggregatedPoint;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.api.query.processor.AggregatedPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.ProcessingContext;
import com.garvozo.historian.gateway.types.core.CoreHistorian;
import com.garvozo.historian.gateway.types.core.config.CoreHistorianExtensionPoint;
import com.garvozo.historian.gateway.types.core.config.CoreHistorianSettings;
import com.garvozo.historian.gateway.types.core.questdb.QuestAggregateFunction;
import com.garvozo.historian.gateway.types.core.questdb.QuestDBServer;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.lang.reflect.Method;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreHistorianTest extends StoringHistorianJobs {

    /**
     * Default settings for most tests; pruneDropsPartitionsOlderThanTheMaintenanceAge swaps in its
     * own before start(), the one place where settings() is read.
     */
    private CoreHistorianSettings settings = new CoreHistorianSettings();

    @Override
    protected HistorianExtensionPoint<?> type() {
        return CoreHistorianExtensionPoint.INSTANCE;
    }

    @Override
    protected HistorianSettings settings() {
        return settings;
    }

    @Override
    protected boolean browsesRetiredSources() {
        // True makes the inherited retired-source test expect a retired source to appear again
        // when the browse filter sets INCLUDE_RETIRED.
        return true;
    }

    /**
     * The manager stops the QuestDB server at shutdown, so each test has a new one over its own data.
     */
    @Override
    @AfterEach
    void stop() {
        super.stop();
        QuestDBServer.shutdownInstance();
    }

    @Test
    void aggregatedQueryRunsTheNativeAggregate() throws Exception {
        start();
        QualifiedPath flow = path("Flow");
        store(flow, 1.0, 5.0, 3.0);
        // Waits until the three values, stored at t0, t0+10 s and t0+20 s, are readable, so the
        // aggregate below sees all of them.
        assertEventually(List.of(1.0, 5.0, 3.0), () -> raw(flow));

        List<Object> maxima = new ArrayList<>();
        // One key with the MAXIMUM function over t0 to t0+1 h in 60-minute windows makes exactly
        // one window, so the expected result is a single point: the maximum of 1, 5 and 3, which
        // is 5.
        historian.getQueryEngine().orElseThrow().query(AggregatedQueryOptions.builder()
            .addQueryKey(AggregatedQueryKey.of(flow, QuestAggregateFunction.MAXIMUM))
            .startTime(t0).endTime(t0.plusSeconds(3600)).withMinuteWindows(60).build(), new AggregatedPointProcessor() {
                public boolean onInitialize(ProcessingContext<AggregatedQueryKey, DataPointType> context) {
                    return true;
                }

                public boolean onPointAvailable(AggregatedQueryKey key, AggregatedPoint<?, ?> point) {
                    maxima.add(point.value());
                    return true;
                }

                // Failures go into the same list as values, so a key failure or a query error
                // breaks the equality below and shows up in its message.
                public void onKeyFailure(AggregatedQueryKey key, QualityCode quality) {
                    maxima.add(quality);
                }

                public void onError(QualityCode quality) {
                    maxima.add(quality);
                }

                public void onError(Exception exception) {
                    maxima.add(exception);
                }

                public void onComplete() {
                }
            });
        assertEquals(List.of(5.0), maxima);
    }

    @Test
    void browseContinuesFromItsContinuationPoint() throws Exception {
        start();
        for (String tag : List.of("A", "B", "C")) {
            store(path("Folder/" + tag), 1.0);
        }
        QualifiedPath folder = path("Folder");
        BrowseFilter firstPage = new BrowseFilter();
        // Three children and a page size of two leave one child for a second page, so a
        // continuation point must come back.
        firstPage.setMaxResults(2);
        Results<Result> first = browse(folder, firstPage);
        assertEquals(2, first.getResults().size());
        assertNotNull(first.getContinuationPoint());

        BrowseFilter secondPage = new BrowseFilter();
        // The second page sets only the continuation point; together the pages must name each of
        // A, B and C once, so a child lost or repeated between pages fails the check, and sorting
        // removes whatever order the browse returns.
        secondPage.setContinuationPoint(first.getContinuationPoint());
        List<String> names = new ArrayList<>();
        first.getResults().forEach(r -> names.add(r.getPath().getLastPathComponent()));
        browse(folder, secondPage).getResults().forEach(r -> names.add(r.getPath().getLastPathComponent()));
        assertEquals(List.of("A", "B", "C"), names.stream().sorted().toList());
    }

    @Test
    void pruneDropsPartitionsOlderThanTheMaintenanceAge() throws Exception {
        // Monthly partitions with the PRUNE strategy and a maintenance age of one month: a value
        // 100 days old sits in a partition well past that age, while the value at t0 does not.
        settings = new CoreHistorianSettings(QuestDbTimeUnit.MONTH, false,
            new CoreHistorianSettings.MaintenanceSettings(CoreHistorianSettings.MaintenanceSettings.Strategy.PRUNE, "",
                QuestDbTimeUnit.MONTH, 1));
        start();
        QualifiedPath flow = path("Flow");
        storeFrom(t0.minus(100, ChronoUnit.DAYS), flow, 1.0);
        store(flow, 2.0);
        // The window starts 101 days back so the old value is inside it; both values must be
        // readable before maintenance runs.
        assertEventually(List.of(1.0, 2.0), () -> raw(flow, t0.minus(101, ChronoUnit.DAYS), t0.plusSeconds(60)));
        // Counted before maintenance so that the drop can be shown by comparison afterwards.
        int partitionsBefore = QuestDBServer.getInstance().getAllPartitions().size();

        // Maintenance runs at the next partition boundary; the test runs it now.
        Method maintenance = CoreHistorian.class.getDeclaredMethod("performMaintenance");
        // getDeclaredMethod finds the method whatever its access modifier, and setAccessible lets
        // invoke call it from this class.
        maintenance.setAccessible(true);
        maintenance.invoke(historian);

        // Same window as before: only the old value's partition is dropped, so 2.0 alone remains.
        assertEventually(List.of(2.0), () -> raw(flow, t0.minus(101, ChronoUnit.DAYS), t0.plusSeconds(60)));
        assertTrue(QuestDBServer.getInstance().getAllPartitions().size() < partitionsBefore);
    }
}
