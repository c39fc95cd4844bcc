/*
 * Runs two gateways in turn. The first, under first, stores 8.0 for tag Kept in the Internal
 * historian Old. After it closes, that historian's folder is moved from the module's data folder
 * to data/local/tag-historian under second. The second gateway, started with the same system name
 * and historian, must return the stored 8.0 from a raw query.
 */
package com.garvozo.historian.gateway;

import com.garvozo.ignition.gateway.standin.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An Internal historian folder left in the gateway's old location moves to the module's folder at
 * startup, and its historian opens it.
 */
class OldFolderMoveTest {

    private static final String INTERNAL = "{\"type\": \"InternalHistorian\", \"settings\": {}}";

    @TempDir
    Path folder;

    @Test
    void oldInternalHistorianFolderMovesAndOpens() throws Exception {
        Path first = folder.resolve("first");
        try (Launcher launcher = TestGateways.start(first, "Moved", "", Map.of("Old", INTERNAL))) {
            // The point is stamped 5 s in the past, so it lies inside the later query's window of
            // the last 60 s.
            launcher.runGatewayScript("""
                import java.util.Date as Date
                system.historian.storeDataPoints(paths=['histprov:Old:/prov:default:/tag:Kept'], values=[8.0],
                    timestamps=[Date(Date().getTime() - 5000)])
                """);
        }
        Path second = folder.resolve("second");
        // Files.move does not create missing parent directories, so data/local is created first.
        Files.createDirectories(second.resolve("data/local"));
        // The source is where the first gateway kept the Internal historian's data, inside the
        // module's folder. The target is the old location the module moves it from at startup.
        Files.move(first.resolve("data/modules/com.garvozo.historian/internalhistorian"), second.resolve("data/local/tag-historian"));
        try (Launcher launcher = TestGateways.start(second, "Moved", "", Map.of("Old", INTERNAL))) {
            assertEquals("[8.0]", launcher.runGatewayScript("""
                import java.util.Date as Date
                d = system.historian.queryRawPoints(paths=['histprov:Old:/prov:default:/tag:Kept'],
                    startTime=Date(Date().getTime() - 60000), endTime=Date())
                print [d.getValueAt(r, 1) for r in range(d.getRowCount())]
                """).trim());
        }
    }
}
