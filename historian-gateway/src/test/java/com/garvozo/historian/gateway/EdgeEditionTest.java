/*
 * Starts one Edge-edition gateway for the whole class with no configured profiles and checks its
 * built-in historian end to end. It stores and reads points by script, fetches the statistics
 * route over HTTP, then changes the Edge historian name property. Finally it reads the same points
 * under the new name.
 */
package com.garvozo.historian.gateway;

import com.garvozo.historian.gateway.api.HistorianManager;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.standin.Launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An Edge gateway: its built-in Internal historian and the statistics route.
 */
class EdgeEditionTest {

    /**
     * Static because the launcher lives for the whole class, and a static TempDir is shared by all
     * its tests.
     */
    @TempDir
    static Path folder;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        // The property text switches the gateway to the Edge edition. The empty profile map leaves
        // the built-in historian as the only one.
        launcher = TestGateways.start(folder, "Edge", "platform.edition=edge\n", Map.of());
    }

    @AfterAll
    static void stop() {
        launcher.close();
    }

    @Test
    void builtInHistorianStoresQueriesAndReportsItsStatistics() throws Exception {
        // This script takes its now from the clock, and the store has no blockForResult, yet the
        // read is checked at once with assertEquals.
        assertEquals("[1.0, 2.0]", launcher.runGatewayScript("""
            import java.util.Date as Date
            now = Date().getTime()
            p = 'histprov:Edge Historian:/prov:default:/tag:Pump/Speed'
            system.historian.storeDataPoints(paths=[p, p], values=[1.0, 2.0], timestamps=[Date(now - 2000), Date(now - 1000)])
            d = system.historian.queryRawPoints(paths=[p], startTime=Date(now - 60000), endTime=Date(now))
            print [d.getValueAt(r, 1) for r in range(d.getRowCount())]
            """).trim());

        // Reaches the gateway's own web port on the loopback address.
        HttpResponse<String> stats = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:" + launcher.getWebPort() + "/data/historian/edgehistorian/stats")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, stats.statusCode());
        // Checks the JSON by substring: the provider name, totalRecords 2 for the two points just
        // stored, and maxRecords. The body is the message, so a failure prints it.
        assertTrue(stats.body().contains("\"provider\":\"Edge Historian\"") && stats.body().contains("\"totalRecords\":2")
            && stats.body().contains("\"maxRecords\":10000000"), stats.body());

        // A new Edge historian name renames the running historian, which keeps its data.
        launcher.getGateway().getSystemPropertiesManager().setEdgePropertyValue(EdgeSystemProperties.HistorianName, "Edge Renamed");
        // Right after the property change, the manager must list only the renamed historian.
        // copyOf turns the returned names into a List for comparison.
        assertEquals(List.of("Edge Renamed"), List.copyOf(HistorianManager.get(launcher.getGateway()).getHistorianNames()));
        assertEquals("[1.0, 2.0]", launcher.runGatewayScript("""
            import java.util.Date as Date
            p = 'histprov:Edge Renamed:/prov:default:/tag:Pump/Speed'
            d = system.historian.queryRawPoints(paths=[p], startTime=Date(Date().getTime() - 60000), endTime=Date())
            print [d.getValueAt(r, 1) for r in range(d.getRowCount())]
            """).trim());
    }
}
