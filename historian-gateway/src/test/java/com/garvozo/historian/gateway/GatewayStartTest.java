/*
 * Seeds the temporary folder with a legacy CSV file and a SQLite config.idb of legacy profile
 * records, then starts one gateway named "Test" with an Internal "Local" profile. Scripts use the
 * fixed NOW, and results are read from their printed output. The manager-level checks cast to
 * HistorianManagerImpl. The shutdown check carries the highest order so it runs last, because it
 * closes the launcher that every other test shares. stop then shuts the gateway down as well.
 */
package com.garvozo.historian.gateway;

import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.api.HistorianManager;
import com.garvozo.historian.gateway.query.DatasetRows;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.standin.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The gateway module as the launcher starts it, with an Internal historian from the config folder
 * and two profiles migrated from legacy records, driven by gateway-scope scripts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayStartTest {

    @TempDir
    static Path folder;
    static Launcher launcher;
    /**
     * Whole-second now, fixed for the class. The CSV row and every script use the same instant.
     */
    static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    @BeforeAll
    static void start() throws Exception {
        // A CSV with a t_stamp column and one Flow value of 1 at NOW. Its absolute path goes into
        // the legacy CSV settings below.
        Path csv = Files.writeString(folder.resolve("legacy.csv"), "t_stamp,Flow\n" + NOW + ",1\n");

        // config.idb must exist before the launcher starts so that startup finds the legacy
        // tables.
        Path data = Files.createDirectories(folder.resolve("data"));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("config.idb"));
             Statement statement = connection.createStatement()) {
            // Two enabled legacy records with Migrated 0: OldCsv (id 1, type csv) and OldLocal (id
            // 2, type local). The settings tables below refer to them by ProfileId.
            statement.executeUpdate("CREATE TABLE TagHistoryProviderEP(Id INTEGER, Name TEXT, Enabled INTEGER, Type TEXT, Description TEXT, Migrated INTEGER)");
            statement.executeUpdate("INSERT INTO TagHistoryProviderEP VALUES (1, 'OldCsv', 1, 'csv', '', 0), (2, 'OldLocal', 1, 'local', '', 0)");
            statement.executeUpdate("CREATE TABLE csvHistorianSettings(ProfileId INTEGER, filePath TEXT, relativeTs INTEGER)");
            // The CSV path is concatenated straight into the SQL text.
            statement.executeUpdate("INSERT INTO csvHistorianSettings VALUES (1, '" + csv + "', 0)");
            statement.executeUpdate("CREATE TABLE edgeHistorianSettings(ProfileId INTEGER, PointLimitSize INTEGER)");
            // Gives the local record, ProfileId 2, a PointLimitSize of 500.
            statement.executeUpdate("INSERT INTO edgeHistorianSettings VALUES (2, 500)");
        }
        launcher = TestGateways.start(folder, "Test", "", Map.of("Local", "{\"type\": \"InternalHistorian\", \"settings\": {}}"));
    }

    @AfterAll
    static void stop() {
        // shutdown rather than close, because the last-ordered test has already closed the
        // launcher.
        launcher.getGateway().shutdown();
    }

    private static String run(String script) {
        return launcher.runGatewayScript("import java.util.Date as Date\nnow = " + NOW + "\n" + script).trim();
    }

    /**
     * The cast exposes queryHistory and getStatus, which the manager-level tests call.
     */
    private static HistorianManagerImpl manager() {
        return (HistorianManagerImpl) HistorianManager.get(launcher.getGateway());
    }

    @Test
    void scriptStoresPointsAndReadsThemRawAndAggregated() {
        // storeDataPoints returns a quality, and its level must print as "Good".
        assertEquals("Good", run("""
            p = 'histprov:Local:/prov:default:/tag:Pump/Speed'
            q = system.historian.storeDataPoints(paths=[p, p, p], values=[1.0, 2.0, 6.0],
                timestamps=[Date(now - 30000), Date(now - 20000), Date(now - 10000)])
            print q.getLevel()
            """));
        assertEquals("[1.0, 2.0, 6.0]", run("""
            d = system.historian.queryRawPoints(paths=['histprov:Local:/prov:default:/tag:Pump/Speed'],
                startTime=Date(now - 60000), endTime=Date(now))
            print [d.getValueAt(r, 1) for r in range(d.getRowCount())]
            """));
        // Maximum over the last minute with returnSize=1 gives one row: the largest of 1.0, 2.0
        // and 6.0.
        assertEquals("[6.0]", run("""
            d = system.historian.queryAggregatedPoints(paths=['histprov:Local:/prov:default:/tag:Pump/Speed'],
                aggregates=['Maximum'], startTime=Date(now - 60000), endTime=Date(now), returnSize=1)
            print [d.getValueAt(r, 1) for r in range(d.getRowCount())]
            """));
    }

    @Test
    void scriptBrowsesStoresMetadataAndAnnotationsAndRemapsASource() {
        run("""
            p = 'histprov:Local:/prov:default:/tag:Tank/Level'
            system.historian.storeDataPoints(paths=[p], values=[3.0], timestamps=[Date(now - 5000)])
            """);
        // The u'' prefix is how Jython prints a unicode string inside a list.
        assertEquals("[u'Level']", run("""
            r = system.historian.browse(rootPath='histprov:Local:/prov:default:/tag:Tank')
            print [x.getPath().getLastPathComponent() for x in r.getResults()]
            """));
        // Stores engUnit = 'm' and turns the first metadata result into a name-to-value dict to
        // read it back.
        assertEquals("m", run("""
            p = 'histprov:Local:/prov:default:/tag:Tank/Level'
            system.historian.storeMetadata(paths=[p], timestamps=[Date(now - 5000)], properties={'engUnit': 'm'})
            r = system.historian.queryMetadata(paths=[p])
            print [dict((v.getProperty().getName(), v.getValue()) for v in x.value()) for x in r.getResults()][0]['engUnit']
            """));
        // Stores one note annotation, queries it, deletes it by the identifier of the first
        // result, then queries again. The expected output is the notes before deletion and an
        // empty list after.
        assertEquals("[u'overflow'] []", run("""
            p = 'histprov:Local:/prov:default:/tag:Tank/Level'
            system.historian.storeAnnotations(paths=[p], startTimes=[Date(now - 4000)], types=['note'], data=['overflow'])
            found = list(system.historian.queryAnnotations(paths=[p], startDate=Date(now - 60000), endDate=Date(now)).getResults())
            before = [a.value().notes() for a in found]
            system.historian.deleteAnnotations([p], [str(found[0].identifier())])
            after = list(system.historian.queryAnnotations(paths=[p], startDate=Date(now - 60000), endDate=Date(now)).getResults())
            print before, after
            """));
        // After moving the registered path from Level to Height, the 3.0 stored under Level must
        // read back under Height.
        assertEquals("[3.0]", run("""
            system.historian.updateRegisteredNodePath('histprov:Local:/prov:default:/tag:Tank/Level',
                'histprov:Local:/prov:default:/tag:Tank/Height')
            d = system.historian.queryRawPoints(paths=['histprov:Local:/prov:default:/tag:Tank/Height'],
                startTime=Date(now - 60000), endTime=Date(now))
            print [d.getValueAt(r, 1) for r in range(d.getRowCount())]
            """));
    }

    @Test
    void annotationQueryKeepsToTheAllowedTypes() {
        // Two annotations of types note and marker on one path. allowedTypes=['marker'] must leave
        // only the marker.
        assertEquals("[u'marker']", run("""
            p = 'histprov:Local:/prov:default:/tag:Gate/Valve'
            system.historian.storeDataPoints(paths=[p], values=[1.0], timestamps=[Date(now - 5000)])
            system.historian.storeAnnotations(paths=[p, p], startTimes=[Date(now - 4000)] * 2, types=['note', 'marker'])
            found = system.historian.queryAnnotations(paths=[p], startDate=Date(now - 60000), endDate=Date(now), allowedTypes=['marker'])
            print [a.value().type() for a in found.getResults()]
            """));
    }

    @Test
    void queryOfAnUnknownHistorianAnswersWithABadQuality() {
        // Prints the quality level of the first value cell, or "no rows" when the dataset is
        // empty. An empty answer then fails the comparison instead of raising an index error.
        assertEquals("Bad", run("""
            d = system.historian.queryAggregatedPoints(paths=['histprov:Nowhere:/prov:default:/tag:X'],
                startTime=Date(now - 60000), endTime=Date(now), returnSize=1)
            print d.getQualityAt(0, 1).getLevel() if d.getRowCount() else 'no rows'
            """));
    }

    @Test
    void managerQueriesHistoryWideTallAndAsCalculations() throws Exception {
        run("""
            p = 'histprov:Local:/prov:default:/tag:Mixer/Rate'
            system.historian.storeDataPoints(paths=[p, p], values=[2.0, 4.0], timestamps=[Date(now - 20000), Date(now - 10000)])
            """);
        QualifiedPath rate = QualifiedPath.parse("histprov:Local:/prov:default:/tag:Mixer/Rate");
        // Wide uses returnSize -1 and must yield both raw values, 2.0 and 4.0, from column 1. Tall
        // (column 1) and Calculations (column 2) use returnSize 1 and must yield the single
        // maximum 4.0.
        for (ReturnFormat format : List.of(ReturnFormat.Wide, ReturnFormat.Tall, ReturnFormat.Calculations)) {
            DatasetRows rows = new DatasetRows();
            manager().queryHistory(BasicTagHistoryQueryParams.newBuilder().paths(List.of(rate))
                .startDate(new Date(NOW - 60000)).endDate(new Date(NOW)).returnSize(format == ReturnFormat.Wide ? -1 : 1)
                .aggregationMode(AggregationMode.Maximum).aggregationModes(List.of(AggregationMode.Maximum))
                .returnFormat(format).build(), rows);
            // DatasetRows collects any error instead of throwing, so it must stay null.
            assertEquals(null, rows.error);
            List<Object> values = rows.rows.stream().map(row -> row.get(format == ReturnFormat.Wide ? 1 : format == ReturnFormat.Tall ? 1 : 2)).toList();
            assertEquals(format == ReturnFormat.Wide ? List.of(2.0, 4.0) : List.of(4.0), values, format.name());
        }
    }

    @Test
    void profilesFollowTheirResourcesAndLegacyRecordsBecomeProfiles() throws Exception {
        // The two legacy records must have become profiles under their legacy names, both in the
        // Good state.
        assertEquals(ProfileStatus.State.Good, manager().getStatus("OldCsv").getState());
        assertEquals(ProfileStatus.State.Good, manager().getStatus("OldLocal").getState());

        var resources = launcher.getGateway().getConfigurationManager();
        // Adding a SimulatorHistorian resource must register "Extra" at once, and removing the
        // resource must drop it at once. Both checks follow their calls directly, with no polling.
        resources.putResource(HistorianExtensionPoint.RESOURCE_TYPE, "Extra", true, "{\"profile\": {\"type\": \"SimulatorHistorian\"}}");
        assertTrue(manager().getHistorianNames().contains("Extra"));
        resources.removeResource(HistorianExtensionPoint.RESOURCE_TYPE, "Extra");
        assertTrue(!manager().getHistorianNames().contains("Extra"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void shutdownStopsTheHistorians() {
        launcher.close();
        // The manager stays reachable through the gateway after close, and it must then list no
        // historians.
        assertEquals(List.of(), List.copyOf(manager().getHistorianNames()));
    }
}
