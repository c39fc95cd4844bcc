/*
 * Starts a gateway with a Core historian profile and checks it through gateway-scope scripts, and
 * in one case through the Java query engine directly. Each test starts its own launcher over the
 * temporary folder with TestGateways.start and closes it with try-with-resources. A typical test
 * stores points by script and then polls reads with assertEventually until the printed output
 * matches. The restart case reopens the same folder under the same gateway name, so the second
 * launcher can only answer from what the first one persisted.
 */
package com.garvozo.historian.gateway;

import com.garvozo.historian.common.model.data.AggregatedPoint;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.api.HistorianManager;
import com.garvozo.historian.gateway.api.query.processor.AggregatedPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.ProcessingContext;
import com.garvozo.historian.gateway.types.core.questdb.QuestAggregateFunction;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.standin.Launcher;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.historian.gateway.types.StoringHistorianJobs.assertEventually;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Core (QuestDB) historian as the launcher starts it, and renamed profiles.
 */
class CoreGatewayTest {

    /**
     * Maps the profile name "Core" to a CoreHistorian profile JSON with empty settings. The rename
     * test reuses the JSON under the name "Quest".
     */
    private static final Map<String, String> CORE = Map.of("Core", "{\"type\": \"CoreHistorian\", \"settings\": {}}");
    /**
     * Current time truncated to whole seconds, for example 12345 ms becomes 12000 ms. It is fixed
     * once for the class, so every script of a test, and both launchers of the restart test, share
     * one now.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Being an instance field, JUnit gives each test method a fresh folder, so only the two
     * launchers inside one test share data.
     */
    @TempDir
    Path folder;

    /**
     * Prepends a Date import and the fixed now binding to each script. Trimming drops the newline
     * that print adds, so results compare as bare strings.
     */
    private static String run(Launcher launcher, String script) {
        return launcher.runGatewayScript("import java.util.Date as Date\nnow = " + NOW + "\n" + script).trim();
    }

    @Test
    void storedDataReadsBackAndBrowsesAfterARestart() throws Exception {
        // Writes three values to one path at 30, 20 and 10 seconds before now. blockForResult=True
        // makes the call wait for the store result before the script returns.
        String store = """
            p = 'histprov:Core:/prov:default:/tag:Line/Flow'
            system.historian.storeDataPoints(paths=[p] * 3, values=[1.5, 2.5, 4.0],
                timestamps=[Date(now - 30000), Date(now - 20000), Date(now - 10000)], blockForResult=True)
            """;
        // Reads the last ten minutes raw and browses the Line folder, printing the values and the
        // lowercased leaf names. The expected output is "[1.5, 2.5, 4.0] ['flow']", and
        // lowercasing keeps the browse check independent of the case the name comes back in.
        String read = """
            d = system.historian.queryRawPoints(paths=['histprov:Core:/prov:default:/tag:Line/Flow'],
                startTime=Date(now - 600000), endTime=Date(now))
            r = system.historian.browse(rootPath='histprov:Core:/prov:default:/tag:Line')
            print [d.getValueAt(i, 1) for i in range(d.getRowCount())], [str(x.getPath().getLastPathComponent()).lower() for x in r.getResults()]
            """;
        // The first launcher stores the points and polls until both the values and the browse
        // result are visible.
        try (Launcher launcher = TestGateways.start(folder, "Restart", "", CORE)) {
            run(launcher, store);
            assertEventually("[1.5, 2.5, 4.0] ['flow']", () -> run(launcher, read));
        }
        // A second launcher on the same folder and name must answer at once, with no polling, from
        // the data written before the first launcher closed.
        try (Launcher launcher = TestGateways.start(folder, "Restart", "", CORE)) {
            assertEquals("[1.5, 2.5, 4.0] ['flow']", run(launcher, read));
        }
    }

    @Test
    void renamedProfilesKeepTheirData() throws Exception {
        // Two profiles run side by side: "Quest" with the Core config and "Lite" as an
        // InternalHistorian.
        try (Launcher launcher = TestGateways.start(folder, "Rename", "", Map.of("Quest", CORE.get("Core"),
                "Lite", "{\"type\": \"InternalHistorian\", \"settings\": {}}"))) {
            // The %1$s index lets formatted fill the path with the one historian name passed.
            String values = """
                d = system.historian.queryRawPoints(paths=['histprov:%1$s:/prov:default:/tag:T'], startTime=Date(now - 60000), endTime=Date(now))
                print [d.getValueAt(i, 1) for i in range(d.getRowCount())]
                """;
            // For each historian, stores 2.5 five seconds ago, waits until it reads back, renames
            // the resource to the name plus "2", then reads immediately under the new name. The
            // historian name is the assertion message, so a failure shows which type lost its
            // data.
            for (String historian : List.of("Quest", "Lite")) {
                run(launcher, "system.historian.storeDataPoints(paths=['histprov:%s:/prov:default:/tag:T'], values=[2.5], timestamps=[Date(now - 5000)], blockForResult=True)"
                    .formatted(historian));
                assertEventually("[2.5]", () -> run(launcher, values.formatted(historian)));
                launcher.getGateway().getConfigurationManager().renameResource(HistorianExtensionPoint.RESOURCE_TYPE, historian, historian + "2");
                assertEquals("[2.5]", run(launcher, values.formatted(historian + "2")), historian);
            }
        }
    }

    @Test
    void aggregateWindowsStartAtTheQueryStart() throws Exception {
        try (Launcher launcher = TestGateways.start(folder, "Windows", "", CORE)) {
            // Stores 1.0, 2.0, 3.0 and 4.0 at 60, 50, 40 and 30 seconds before now.
            run(launcher, """
                p = 'histprov:Core:/prov:default:/tag:Agg/X'
                system.historian.storeDataPoints(paths=[p] * 4, values=[1.0, 2.0, 3.0, 4.0],
                    timestamps=[Date(now - 60000 + i * 10000) for i in range(4)], blockForResult=True)
                """);
            // The range runs from now-61234 to now-25000 and returnSize=1 asks for one window, so
            // all four points fall inside it. That gives Maximum 4.0 and Sum 1+2+3+4 = 10.0. NOW
            // is a whole second, so the 1234 ms offset puts the query start off any whole-second
            // boundary. The column loop skips the first column and prints one value per aggregate,
            // Maximum then Sum.
            assertEventually("[4.0, 10.0]", () -> run(launcher, """
                p = 'histprov:Core:/prov:default:/tag:Agg/X'
                d = system.historian.queryAggregatedPoints(paths=[p, p], aggregates=['Maximum', 'Sum'], returnSize=1,
                    startTime=Date(now - 60000 - 1234), endTime=Date(now - 60000 + 35000))
                print [d.getValueAt(0, c) for c in range(1, d.getColumnCount())]
                """));
        }
    }

    @Test
    void aggregatedQueryOfTwoKeysAnswersEachKey() throws Exception {
        try (Launcher launcher = TestGateways.start(folder, "Keys", "", CORE)) {
            // Stores A as 1.0 then 3.0, and B as 7.0 then 5.0, both at 20 and 10 seconds before
            // now.
            run(launcher, """
                for tag, values in [('A', [1.0, 3.0]), ('B', [7.0, 5.0])]:
                    p = 'histprov:Core:/prov:default:/tag:Keys/' + tag
                    system.historian.storeDataPoints(paths=[p] * 2, values=values,
                        timestamps=[Date(now - 20000), Date(now - 10000)], blockForResult=True)
                """);
            QualifiedPath a = QualifiedPath.parse("histprov:Core:/prov:default:/tag:Keys/A");
            QualifiedPath b = QualifiedPath.parse("histprov:Core:/prov:default:/tag:Keys/B");
            // Pairs A with MAXIMUM and B with SUM over the last minute with one-minute windows.
            // The expected answers are A = 3.0 and B = 7 + 5 = 12.0.
            AggregatedQueryOptions options = AggregatedQueryOptions.builder()
                .addQueryKey(AggregatedQueryKey.of(a, QuestAggregateFunction.MAXIMUM))
                .addQueryKey(AggregatedQueryKey.of(b, QuestAggregateFunction.SUM))
                .startTime(Instant.ofEpochMilli(NOW - 60000)).endTime(Instant.ofEpochMilli(NOW)).withMinuteWindows(1).build();
            // Each poll builds a fresh TreeMap, so nothing from an earlier attempt carries over.
            // Map equality compares contents, so it matches the expected Map.of whatever the
            // implementation.
            assertEventually(Map.of("Keys/A", 3.0, "Keys/B", 12.0), () -> {
                Map<String, Object> answers = new TreeMap<>();
                // orElseThrow fails the poll if no engine is registered under "Core". Results come
                // only through the processor callbacks below.
                HistorianManager.get(launcher.getGateway()).getQueryEngine("Core").orElseThrow().query(options,
                    new AggregatedPointProcessor() {
                        public boolean onInitialize(ProcessingContext<AggregatedQueryKey, DataPointType> context) {
                            return true;
                        }

                        public boolean onPointAvailable(AggregatedQueryKey key, AggregatedPoint<?, ?> point) {
                            // Keys by the tag component, for example "Keys/A". If a key gets
                            // several points, put keeps the last.
                            answers.put(key.source().getPathComponent("tag"), point.value());
                            return true;
                        }

                        // Key failures are recorded under the tag and errors under "error". Either
                        // way the map differs from the expected one, and the failure shows in the
                        // assertion message.
                        public void onKeyFailure(AggregatedQueryKey key, QualityCode quality) {
                            answers.put(key.source().getPathComponent("tag"), quality);
                        }

                        public void onError(QualityCode quality) {
                            answers.put("error", quality);
                        }

                        public void onError(Exception exception) {
                            answers.put("error", exception.toString());
                        }

                        public void onComplete() {
                        }
                    });
                return answers;
            });
        }
    }
}
