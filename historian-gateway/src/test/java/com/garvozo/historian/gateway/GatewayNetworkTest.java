/*
 * Starts one gateway named "Net" for the whole class, with Internal historians A, B and Target.
 * Its Remote, Split and Syncing profiles reach "Net" by name, so every network call loops back
 * into this same gateway. The store and values helpers wrap scripts that use a live now. Stores do
 * not block, so checks on a destination historian poll with assertEventually. Tests share the
 * profiles but use distinct tags, so each reads only its own points.
 */
package com.garvozo.historian.gateway;

import com.garvozo.ignition.gateway.standin.Launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.historian.gateway.types.StoringHistorianJobs.assertEventually;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Remote historian, the History splitter and Internal remote sync over the launcher's gateway
 * network, which reaches this gateway by its own name, and the /remote route.
 */
class GatewayNetworkTest {

    @TempDir
    static Path folder;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        String internal = "{\"type\": \"InternalHistorian\", \"settings\": {}}";
        // Remote forwards to A on server "Net". Split writes to A as primary and B as secondary
        // with a one-hour query limit. Syncing pushes to Target every 200 ms in batches of at most
        // 100.
        launcher = TestGateways.start(folder, "Net", "", Map.of("A", internal, "B", internal, "Target", internal,
            "Remote", """
                {"type": "RemoteHistorian", "settings": {"serverName": "Net", "historianName": "A"}}
                """,
            "Split", """
                {"type": "HistorySplitter", "settings": {"primaryHistorian": "A", "secondaryHistorian": "B",
                 "queryLimit": {"enabled": true, "size": 1, "units": "HOUR"}}}
                """,
            "Syncing", """
                {"type": "InternalHistorian", "settings": {"remoteSync": {"enabled": true, "serverName": "Net",
                 "historianName": "Target", "syncFrequencySize": 200, "syncFrequencyUnits": "MS", "maxBatchSize": 100}}}
                """));
    }

    @AfterAll
    static void stop() {
        launcher.close();
    }

    private static String run(String script) {
        return launcher.runGatewayScript("import java.util.Date as Date\nnow = Date().getTime()\n" + script).trim();
    }

    /**
     * Queries from now minus startOffset up to now plus one second. The offset is spliced into the
     * script as text, so it must be a number literal.
     */
    private static String values(String historian, String tag, String startOffset) {
        return run("""
            d = system.historian.queryRawPoints(paths=['histprov:%s:/prov:default:/tag:%s'], startTime=Date(now - %s), endTime=Date(now + 1000))
            print [d.getValueAt(r, 1) for r in range(d.getRowCount())]
            """.formatted(historian, tag, startOffset));
    }

    /**
     * ageMs is how far before now the point is stamped, for example "7200000" is two hours back.
     */
    private static void store(String historian, String tag, double value, String ageMs) {
        run("system.historian.storeDataPoints(paths=['histprov:%s:/prov:default:/tag:%s'], values=[%s], timestamps=[Date(now - %s)])"
            .formatted(historian, tag, value, ageMs));
    }

    @Test
    void remoteHistorianStoresAndQueriesThroughTheNetwork() throws Exception {
        // A is polled first. Once A holds the point, the read through Remote must return it
        // without polling.
        store("Remote", "Pipe/Flow", 1.25, "5000");
        assertEventually("[1.25]", () -> values("A", "Pipe/Flow", "60000"));
        assertEquals("[1.25]", values("Remote", "Pipe/Flow", "60000"));
    }

    @Test
    void splitterWritesBothAndQueriesByAge() throws Exception {
        // One store through Split must reach both the primary A and the secondary B.
        store("Split", "Tank/Level", 3.5, "5000");
        assertEventually("[3.5]", () -> values("A", "Tank/Level", "60000"));
        assertEventually("[3.5]", () -> values("B", "Tank/Level", "60000"));

        // Older than the query limit, a query goes to the secondary.
        store("B", "Tank/Old", 9.0, "7200000");
        // Tank/Old was stored only in B, two hours back. A three-hour query through Split
        // returning 9.0 therefore shows the older range was answered from B. The recent Tank/Level
        // query still returns 3.5.
        assertEquals("[9.0]", values("Split", "Tank/Old", "10800000"));
        assertEquals("[3.5]", values("Split", "Tank/Level", "60000"));
    }

    @Test
    void syncMovesStoredRowsToTheRemoteTarget() throws Exception {
        // Polls Target until the row stored in Syncing arrives through the sync.
        store("Syncing", "Sync/Count", 42.0, "3000");
        assertEventually("[42.0]", () -> values("Target", "Sync/Count", "60000"));
    }

    @Test
    void remoteRouteListsTheHistoriansOfAGateway() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // The route takes a gateway name as its last segment. "Net" must return 200 with a body
        // listing "Remote" and "Target". The unknown "Elsewhere" must get 503, and a single space
        // (%20) must get 400.
        String base = "http://127.0.0.1:" + launcher.getWebPort() + "/data/historian/remote/";
        HttpResponse<String> own = http.send(HttpRequest.newBuilder(URI.create(base + "Net")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, own.statusCode());
        assertEquals(true, own.body().contains("\"Remote\"") && own.body().contains("\"Target\""), own.body());
        assertEquals(503, http.send(HttpRequest.newBuilder(URI.create(base + "Elsewhere")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(base + "%20")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
