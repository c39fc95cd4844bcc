/*
 * Drives the historian's Java API the way another module would: HistorianManager is looked up from
 * the launcher's gateway, one point is stored directly through a storage engine, a second goes
 * through a manual data collector, and a raw query must return both. The licence manager's trial
 * is then expired, and both the Java store and the scripting storeDataPoints call must come back
 * bad. Store and collection calls return completion stages, so the test waits on them, and the
 * query is polled with assertEventually.
 */
package com.garvozo.historian.gateway;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.gateway.api.HistorianManager;
import com.garvozo.historian.gateway.api.storage.realtime.CollectionContext;
import com.garvozo.historian.gateway.api.storage.realtime.CollectionMode;
import com.garvozo.historian.gateway.api.storage.realtime.CollectorId;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.api.storage.realtime.DataNodeSession;
import com.garvozo.historian.gateway.types.StoringHistorianJobs;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.standin.Launcher;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Other modules' Java API and the licence gate.
 */
class JavaApiAndLicenceTest {

    private static final String INTERNAL = "{\"type\": \"InternalHistorian\", \"settings\": {}}";

    @TempDir
    Path folder;

    @Test
    void javaApiStoresAndQueriesUntilTheTrialExpires() throws Exception {
        try (Launcher launcher = TestGateways.start(folder, "Api", "", Map.of("Local", INTERNAL))) {
            HistorianManager manager = HistorianManager.get(launcher.getGateway());
            // This is the same series that the script below addresses as
            // histprov:Local:/prov:default:/tag:Api/Value.
            QualifiedPath path = QualifiedPath.of("histprov", "Local").extend("prov", "default").extend("tag", "Api/Value");
            Instant now = Instant.now();
            // Timestamps lie before now because the later raw query ends at now, and a point
            // stamped after it would fall outside the window.
            List<AtomicPoint<?>> points = List.of(DataPointFactory.createAtomicPoint(5.0, QualityCode.Good, now.minusSeconds(5), path));
            assertEquals(QualityCode.Good, manager.getStorageEngine("Local").orElseThrow().storeAtomic(points)
                .toCompletableFuture().get().qualityCode());

            // The collector gets a random id in MANUAL mode. Here its data change is followed by
            // an explicit executeDataCollection, which is waited on for at most 5 seconds.
            DataCollector collector = manager.getStorageEngine("Local").orElseThrow()
                .getOrCreateDataCollector(CollectorId.random(CollectionMode.MANUAL));
            DataNodeSession session = collector.createNodeSession(path, DataType.Float8, PropertySet.EMPTY);
            session.processDataChange(DataPointFactory.createAtomicPoint(6.0, QualityCode.Good, now.minusSeconds(2), path));
            collector.executeDataCollection(CollectionContext.empty()).toCompletableFuture().get(5, TimeUnit.SECONDS);
            // The result is polled rather than checked once, since stored points may reach the
            // query engine later. The window of the last 60 s covers both points: 5.0 at now minus
            // 5 s and 6.0 at now minus 2 s.
            StoringHistorianJobs.assertEventually(List.of(5.0, 6.0),
                () -> StoringHistorianJobs.raw(manager.getQueryEngine("Local").orElseThrow(), path, now.minusSeconds(60), now));

            // Once the platform's trial has expired, without a licence, storage and queries are refused.
            launcher.getGateway().getLicenseManager().expireTrial();
            assertEquals(QualityCode.Bad_TrialExpired, manager.getStorageEngine("Local").orElseThrow().storeAtomic(points)
                .toCompletableFuture().get().qualityCode());
            // The script prints the level of the returned quality, and trim removes the newline
            // that print adds.
            assertEquals("Bad", launcher.runGatewayScript("""
                import java.util.Date as Date
                print system.historian.storeDataPoints(paths=['histprov:Local:/prov:default:/tag:Api/Value'], values=[1.0],
                    timestamps=[Date()]).getLevel()
                """).trim());
        }
    }
}
