/*
 * Runs the inherited storing-historian jobs against the internal historian and adds checks of its
 * point limit, its time limit, a raw query with no time bounds, and an in-memory database. Its
 * settings field is read by start() through settings(), so tests that need limits replace it
 * first; browsesRetiredSources() returns false, so the inherited browse test expects a retired
 * source to stay hidden even with INCLUDE_RETIRED.
 */
package com.garvozo.historian.gateway.types;

import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.types.internal.InternalHistorian;
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianExtensionPoint;
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianSettings;
import com.garvozo.historian.gateway.types.internal.util.InternalHistorianKnownProps;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.util.TimeUnits;

import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InternalHistorianTest extends StoringHistorianJobs {

    private InternalHistorianSettings settings = new InternalHistorianSettings();

    @Override
    protected HistorianExtensionPoint<?> type() {
        return InternalHistorianExtensionPoint.INSTANCE;
    }

    @Override
    protected HistorianSettings settings() {
        return settings;
    }

    @Override
    protected boolean browsesRetiredSources() {
        return false;
    }

    @Test
    void pointLimitKeepsTheNewestValues() throws Exception {
        // Time limit off and a point limit of three: of five values stored at t0 to t0+40 s, only
        // the three newest, 3, 4 and 5, remain, and they are read at once without polling.
        settings = new InternalHistorianSettings(new InternalHistorianSettings.TimeLimit(false, 1, TimeUnits.WEEK),
            new InternalHistorianSettings.PointLimit(true, 3), new InternalHistorianSettings.RemoteSync());
        start();
        QualifiedPath flow = path("Flow");
        store(flow, 1.0, 2.0, 3.0, 4.0, 5.0);
        assertEquals(List.of(3.0, 4.0, 5.0), raw(flow));
    }

    @Test
    void latestValueQueryGivesTheNewestValue() throws Exception {
        start();
        QualifiedPath flow = path("Flow");
        store(flow, 1.0, 2.0, 3.0);
        // With null start and end, the raw query gives just the newest stored value, 3.0.
        assertEquals(List.of(3.0), raw(flow, null, null));
    }

    @Test
    void inMemoryDatabaseKeepsItsValuesAcrossConnections() throws Exception {
        BasicPropertySet props = new BasicPropertySet();
        props.set(InternalHistorianKnownProps.NAME, name());
        props.set(InternalHistorianKnownProps.IN_MEMORY_DB, true);
        // Built directly from a property set instead of through start(); the name matches name()
        // so the paths from path() point at this historian, and assigning the field lets the
        // inherited stop() shut it down.
        historian = new InternalHistorian(gateway, props, new InternalHistorianSettings());
        historian.startup();
        QualifiedPath flow = path("Flow");
        store(flow, 1.0, 2.0);
        assertEquals(List.of(1.0, 2.0), raw(flow));
    }

    @Test
    void timeLimitRemovesValuesOlderThanIt() throws Exception {
        settings = new InternalHistorianSettings(new InternalHistorianSettings.TimeLimit(true, 1, TimeUnits.DAY),
            new InternalHistorianSettings.PointLimit(false, 0), new InternalHistorianSettings.RemoteSync());
        start();
        QualifiedPath flow = path("Flow");
        // Time limit of one day: the value two days before t0 is removed even though the query
        // window, starting three days back, would include it.
        storeFrom(t0.minus(2, ChronoUnit.DAYS), flow, 1.0);
        store(flow, 2.0);
        assertEquals(List.of(2.0), raw(flow, t0.minus(3, ChronoUnit.DAYS), t0.plusSeconds(60)));
    }
}
