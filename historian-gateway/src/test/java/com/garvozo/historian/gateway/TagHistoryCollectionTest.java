/*
 * Writes a tag configuration with six history-enabled tags and starts one gateway shared by all
 * tests. Each kind of history collection is checked by writing tag values with scripts and reading
 * them back with raw queries: deadband filtering, periodic and tag-group sampling, per-element
 * series for an array tag, a missing historian reported in diagnostics, and history that survives
 * a rename but is retired on delete. The tests share the gateway and its tags, but each uses its
 * own tag, so their writes do not mix. Checks on stored values mostly poll with assertEventually.
 */
package com.garvozo.historian.gateway;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.standin.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.historian.gateway.types.StoringHistorianJobs.assertEventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * History-enabled tags of the launcher's tag system store through the module's actors.
 */
class TagHistoryCollectionTest {

    @TempDir
    static Path folder;
    static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(folder.resolve("config"));
        // Line/Lost names the historian Nowhere, which is never configured here, while the other
        // tags use Local. Fast is the 100 tag group that Line/Grouped samples with.
        Files.writeString(folder.resolve("config/tags.json"), """
            {"tagGroups": {"Fast": 100},
             "tags": [
              {"path": "Line/Speed", "value": 0, "dataType": "Float8", "historyEnabled": true, "historyProvider": "Local",
               "historicalDeadband": 1.0, "historicalDeadbandStyle": "Discrete"},
              {"path": "Line/Temp", "value": 5, "dataType": "Float8", "historyEnabled": true, "historyProvider": "Local",
               "historySampleMode": "Periodic", "historySampleRate": 100, "historySampleRateUnits": "MS"},
              {"path": "Line/Grouped", "value": 6, "dataType": "Float8", "historyEnabled": true, "historyProvider": "Local",
               "historySampleMode": "TagGroup", "historyTagGroup": "Fast"},
              {"path": "Line/Levels", "dataType": "Float8Array", "historyEnabled": true, "historyProvider": "Local"},
              {"path": "Line/Lost", "value": 0, "dataType": "Float8", "historyEnabled": true, "historyProvider": "Nowhere"},
              {"path": "Line/Moved", "value": 0, "dataType": "Float8", "historyEnabled": true, "historyProvider": "Local"}
             ]}
            """);
        // gateway.tags names the tags.json written into config above, and Local is the only
        // historian profile.
        launcher = TestGateways.start(folder, "Tags", "gateway.tags=tags.json\n", Map.of("Local", "{\"type\": \"InternalHistorian\", \"settings\": {}}"));
    }

    @AfterAll
    static void stop() {
        // The launcher is closed once, after every test has run.
        launcher.close();
    }

    private static String run(String script) {
        // Prepends the Date and time imports that every script here uses, and trims the newline
        // that print leaves behind.
        return launcher.runGatewayScript("import java.util.Date as Date\nimport time\n" + script).trim();
    }

    private static String values(String tag) {
        // Queries the tag by its [default] tag path from 10 minutes back to 1 s ahead and prints
        // column 1 of each row, giving text such as [10.0, 12.0, 20.0].
        return run("""
            d = system.historian.queryRawPoints(paths=['[default]%s'], startTime=Date(Date().getTime() - 600000), endTime=Date(Date().getTime() + 1000))
            print [d.getValueAt(r, 1) for r in range(d.getRowCount())]
            """.formatted(tag));
    }

    private static int count(String tag) {
        String list = values(tag);
        // Counts entries by their commas: [] gives 0 and [1.0, 2.0] gives 2.
        return list.equals("[]") ? 0 : list.split(",").length;
    }

    @Test
    void onChangeTagStoresOnlyValuesOutsideItsDeadband() throws Exception {
        run("""
            for v in [10.0, 10.5, 12.0, 12.2, 20.0]:
                system.tag.writeBlocking(['[default]Line/Speed'], [v])
                time.sleep(0.05)
            """);
        // With a discrete deadband of 1.0, 10.5 is within 0.5 of 10.0 and 12.2 is within 0.2 of
        // 12.0, so both are dropped. 12.0 and 20.0 move far enough to be stored.
        assertEventually("[10.0, 12.0, 20.0]", () -> values("Line/Speed"));
    }

    @Test
    void periodicAndTagGroupTagsStoreAtTheirRate() {
        // 40 writes 25 ms apart take about 1 s, plus 0.3 s of wait. At a 100 ms rate that gives
        // roughly ten samples, so the bounds below only require sampling, not one row per write.
        run("""
            for i in range(40):
                system.tag.writeBlocking(['[default]Line/Temp', '[default]Line/Grouped'], [float(i), float(i)])
                time.sleep(0.025)
            time.sleep(0.3)
            """);
        for (String tag : new String[]{"Line/Temp", "Line/Grouped"}) {
            int stored = count(tag);
            // At least 3 shows that the sampler ran, and fewer than 40 shows that not every change
            // was stored.
            assertTrue(stored >= 3 && stored < 40, tag + " stored " + stored + " of 40 values");
        }
    }

    @Test
    void arrayTagStoresOneSeriesPerElement() throws Exception {
        run("system.tag.writeBlocking(['[default]Line/Levels'], [[1.0, 2.0]])");
        // Each element is queried as its own series, Levels[0] and Levels[1], and columns 1 and 2
        // of the last row are compared. An empty result prints [], so the polling continues.
        assertEventually("[1.0, 2.0]", () -> run("""
            d = system.historian.queryRawPoints(paths=['histprov:Local:/prov:default:/tag:Line/Levels[0]',
                'histprov:Local:/prov:default:/tag:Line/Levels[1]'], startTime=Date(Date().getTime() - 60000), endTime=Date(Date().getTime() + 1000))
            print [d.getValueAt(d.getRowCount() - 1, c) for c in range(1, 3)] if d.getRowCount() else []
            """));
        // By tag path, an element is found in its array tag's historian.
        assertEquals("[1.0]", values("Line/Levels[0]"));
    }

    @Test
    void tagWithoutItsHistorianStoresNothingAndReportsIt() {
        run("system.tag.writeBlocking(['[default]Line/Lost'], [3.0])");
        assertEquals("[]", values("Line/Lost"));
        // The tag's diagnostics hold a History sub-sample, which must carry at least one ERROR
        // message for the unknown historian.
        var history = launcher.getGateway().getTagManager().diagnose(TagPathParser.parseSafe("[default]Line/Lost")).getSubSample("History");
        assertTrue(history.getMessages().stream().anyMatch(m -> m.level() == DiagnosticsSample.DiagnosticLevel.ERROR));
    }

    @Test
    void renamedTagKeepsItsHistoryAndDeletedTagIsRetired() throws Exception {
        run("system.tag.writeBlocking(['[default]Line/Moved'], [4.0])");
        assertEventually("[4.0]", () -> values("Line/Moved"));
        var tags = launcher.getGateway().getTagManager();
        tags.renameTag(TagPathParser.parseSafe("[default]Line/Moved"), TagPathParser.parseSafe("[default]Line/Renamed"));
        // After the rename, the value stored under Moved must be found under the new path.
        assertEventually("[4.0]", () -> values("Line/Renamed"));

        tags.deleteTag(TagPathParser.parseSafe("[default]Line/Renamed"));
        // After the delete, browsing Local's Line folder must eventually stop listing Renamed. The
        // script prints only matching names, so [] means the entry is gone.
        assertEventually("[]", () -> run("""
            r = system.historian.browse(rootPath='histprov:Local:/prov:default:/tag:Line')
            print [x.getPath().getLastPathComponent() for x in r.getResults() if x.getPath().getLastPathComponent() == 'Renamed']
            """));
    }
}
