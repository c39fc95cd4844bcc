/*
 * Starts a gateway in a temporary folder, configured with the historian module and one internal
 * historian, then runs Python scripts in client and designer scope and compares what they print.
 * The gateway is started once before all tests and closed after them. Each test writes to its own
 * tag path, so the tests share the gateway without reading each other's points.
 */
package com.garvozo.historian.designer;

import com.garvozo.ignition.gateway.standin.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Client and designer scripts against the gateway the launcher starts, over RPC.
 */
class ClientAndDesignerScriptsTest {

    /**
     * Static, so the once-per-class setup can write the configuration into it.
     */
    @TempDir
    static Path folder;
    static Launcher launcher;
    /**
     * Current time cut to whole seconds, for example 12345 ms becomes 12000; every script builds
     * its timestamps as offsets from this value.
     */
    static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    @BeforeAll
    static void start() throws Exception {
        // The historian file Local.json matches the histprov:Local paths the scripts use.
        Path config = Files.createDirectories(folder.resolve("config/historians"));
        // The properties name a gateway, client and designer hook, so the historian functions can
        // be reached in both script scopes used below.
        Files.writeString(folder.resolve("config/gateway.properties"), """
            gateway.systemName=Rpc
            gateway.webPort=0
            module.id=com.garvozo.historian
            module.gatewayHook=com.garvozo.historian.gateway.HistorianGatewayHook
            module.clientHook=com.garvozo.historian.client.HistorianClientHook
            module.designerHook=com.garvozo.historian.designer.HistorianDesignerHook
            resources.historians=com.garvozo.historian/historian-provider
            """);
        Files.writeString(config.resolve("Local.json"), "{\"type\": \"InternalHistorian\", \"settings\": {}}");
        // Configuration and stored data go to separate folders under the temporary folder.
        launcher = Launcher.start(folder.resolve("config"), Files.createDirectories(folder.resolve("data")));
    }

    @AfterAll
    static void stop() {
        launcher.close();
    }

    /**
     * Each script is prefixed with a Date import and a now variable holding NOW; the printed
     * output is trimmed before comparison.
     */
    private static String run(String scope, String script) {
        return launcher.runScript(scope, "import java.util.Date as Date\nnow = " + NOW + "\n" + script).trim();
    }

    @Test
    void clientStoresAndReadsPointsRawAndAggregated() {
        // Two points on one path, 20 s and 10 s before now; only the level of the returned quality
        // is printed.
        assertEquals("Good", run("client", """
            p = 'histprov:Local:/prov:default:/tag:Client/Flow'
            print system.historian.storeDataPoints(paths=[p, p], values=[3.0, 5.0],
                timestamps=[Date(now - 20000), Date(now - 10000)]).getLevel()
            """));
        // Raw rows return both values in time order; Maximum with returnSize 1 over the last
        // minute gives one row, 5.0. Column 1 holds the value.
        assertEquals("[3.0, 5.0] [5.0]", run("client", """
            p = 'histprov:Local:/prov:default:/tag:Client/Flow'
            raw = system.historian.queryRawPoints(paths=[p], startTime=Date(now - 60000), endTime=Date(now))
            agg = system.historian.queryAggregatedPoints(paths=[p], aggregates=['Maximum'], returnSize=1,
                startTime=Date(now - 60000), endTime=Date(now))
            print [raw.getValueAt(r, 1) for r in range(raw.getRowCount())], [agg.getValueAt(r, 1) for r in range(agg.getRowCount())]
            """));
    }

    @Test
    void clientBrowsesAndStoresMetadataAndAnnotations() {
        // The u prefix shows Python 2 unicode strings; the browse keeps only the Level child,
        // metadata gives engUnit, and the annotation notes come from data.
        assertEquals("[u'Level'] [u'bar'] [u'full']", run("client", """
            p = 'histprov:Local:/prov:default:/tag:Client/Level'
            system.historian.storeDataPoints(paths=[p], values=[1.0], timestamps=[Date(now - 5000)])
            system.historian.storeMetadata(paths=[p], timestamps=[Date(now - 5000)], properties={'engUnit': 'bar'})
            system.historian.storeAnnotations(paths=[p], startTimes=[Date(now - 5000)], types=['note'], data=['full'])
            names = [r.getPath().getLastPathComponent() for r in system.historian.browse(rootPath='histprov:Local:/prov:default:/tag:Client').getResults() if r.getPath().getLastPathComponent() == 'Level']
            units = [dict((v.getProperty().getName(), v.getValue()) for v in m.value())['engUnit'] for m in system.historian.queryMetadata(paths=[p]).getResults()]
            notes = [a.value().notes() for a in system.historian.queryAnnotations(paths=[p], startDate=Date(now - 60000), endDate=Date(now)).getResults()]
            print names, units, notes
            """));
    }

    @Test
    void aPointBuiltByTheTypesFunctionsIsStored() {
        // The point is built by types.dataPoint and passed as a list, without the paths and values
        // keywords.
        assertEquals("Good [7.0]", run("client", """
            p = 'histprov:Local:/prov:default:/tag:Client/Built'
            point = system.historian.types.dataPoint(source=p, value=7.0, timestamp=Date(now - 3000), quality=192)
            q = system.historian.storeDataPoints([point])
            raw = system.historian.queryRawPoints(paths=[p], startTime=Date(now - 60000), endTime=Date(now))
            print q.getLevel(), [raw.getValueAt(r, 1) for r in range(raw.getRowCount())]
            """));
    }

    @Test
    void designerRunsTheHistorianFunctions() {
        // The same store and raw query run in designer scope.
        assertEquals("Good [2.5]", run("designer", """
            p = 'histprov:Local:/prov:default:/tag:Designer/Flow'
            q = system.historian.storeDataPoints(paths=[p], values=[2.5], timestamps=[Date(now - 1000)])
            raw = system.historian.queryRawPoints(paths=[p], startTime=Date(now - 60000), endTime=Date(now))
            print q.getLevel(), [raw.getValueAt(r, 1) for r in range(raw.getRowCount())]
            """));
    }

    @Test
    void callForAPathWithoutHistorianAnswersBad() {
        // Nowhere is not a configured historian, so the store reports a Bad level instead of
        // raising.
        assertEquals("Bad", run("client", """
            print system.historian.storeDataPoints(paths=['histprov:Nowhere:/prov:default:/tag:X'], values=[1.0],
                timestamps=[Date(now)]).getLevel()
            """));
    }
}
