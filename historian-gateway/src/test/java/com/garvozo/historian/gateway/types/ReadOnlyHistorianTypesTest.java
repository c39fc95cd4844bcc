/*
 * Creates the CSV, simulator and wide-table historians through their extension points, as create()
 * does from a name and settings, and checks that each browses and answers queries. CSV results are
 * read through the shared raw helper of StoringHistorianJobs, while the simulator and the wide
 * table are queried through legacyRaw, which drives a HistoryWriter over one column and collects
 * the rows into a DatasetRows. The temporary folder holds each test's files, and the gateway is
 * shut down after each test.
 */
package com.garvozo.historian.gateway.types;

import com.garvozo.historian.gateway.api.Historian;
import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.api.HistorianProvider;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.interop.HistorianQueryInterface;
import com.garvozo.historian.gateway.query.DatasetRows;
import com.garvozo.historian.gateway.query.writing.HistoryWriter;
import com.garvozo.historian.gateway.types.csv.config.CsvHistorianExtensionPoint;
import com.garvozo.historian.gateway.types.csv.config.CsvHistorianSettings;
import com.garvozo.historian.gateway.types.simulator.config.SimulatorHistorianExtensionPoint;
import com.garvozo.historian.gateway.types.widedb.config.WideDbHistorianExtensionPoint;
import com.garvozo.historian.gateway.types.widedb.config.WideDbHistorianSettings;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.standin.StandInGateway;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The CSV, Simulator and Wide-table historians, each as its extension point creates it from settings.
 */
class ReadOnlyHistorianTypesTest {

    private final StandInGateway gateway = new StandInGateway("gw");

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        gateway.shutdown();
    }

    private Historian<?> create(HistorianExtensionPoint<?> type, String name, HistorianSettings settings) throws Exception {
        // Wraps the settings in a resource with the given name, whose provider carries the type's
        // id, and starts the historian; the name becomes the second segment of the histprov paths
        // the tests query.
        Historian<?> historian = type.createHistorianProvider(gateway, new DecodedResource<>(name, true,
            new ExtensionPointConfig<>(new HistorianProvider(type.typeId()), settings)));
        historian.startup();
        return historian;
    }

    private static List<String> names(List<Result> results) {
        return results.stream().map(r -> r.getPath().getLastPathComponent()).toList();
    }

    /**
     * Runs a raw legacy query over the columns, as the manager does, and gives the rows.
     */
    private static List<List<Object>> legacyRaw(TagHistoryQueryInterface provider, QualifiedPath path, long start, long end) {
        DatasetRows rows = new DatasetRows();
        // The writer gets the single path and the start and end in epoch milliseconds; each
        // collected row is a timestamp followed by the value of column v, and a non-null error
        // fails the call before rows are returned.
        HistoryWriter writer = new HistoryWriter("q", null, BasicTagHistoryQueryParams.newBuilder()
            .paths(List.of(path)).startDate(new Date(start)).endDate(new Date(end)).returnSize(-1).build());
        writer.setWriter(rows);
        writer.setQueryExecutor(provider.createQuery(List.of(new ColumnQueryDefinition(path, null, FillMode.DERIVED, "v")), writer));
        writer.execute();
        assertNull(rows.error);
        return rows.rows;
    }

    @Test
    void csvBrowsesItsHeaderAndAnswersRawQueries() throws Exception {
        Path file = folder.resolve("data.csv");
        // Header t_stamp, Flow, Level and three rows ten seconds apart; the third row leaves Flow
        // empty.
        Files.writeString(file, "t_stamp,Flow,Level\n2026-01-01 00:00:00,1.5,7\n2026-01-01 00:00:10,2.5,8\n2026-01-01 00:00:20,,9\n");
        Historian<?> csv = create(CsvHistorianExtensionPoint.INSTANCE, "csv", new CsvHistorianSettings(file.toString(), false));
        QualifiedPath root = QualifiedPath.of("histprov", "csv");
        // Only the value columns are listed, in header order; the timestamp column is not.
        assertEquals(List.of("Flow", "Level"), names(new ArrayList<>(new HistorianQueryInterface(csv).browse(root, new BrowseFilter()).getResults())));

        // Timestamp.valueOf reads the first row's text in the JVM's default time zone, giving the
        // instant the query window starts from.
        Instant first = new Date(java.sql.Timestamp.valueOf("2026-01-01 00:00:00").getTime()).toInstant();
        List<Object> flow = StoringHistorianJobs.raw(csv.getQueryEngine().orElseThrow(), root.extend("tag", "Flow"), first, first.plusSeconds(60));
        assertEquals(3, flow.size());
        assertEquals(List.of(1.5, 2.5), flow.subList(0, 2));
        // The empty Flow cell in the third row comes back as a null value rather than being
        // dropped, so three values are read.
        assertNull(flow.get(2));

        // With relative timestamps the file's first row lands just before the query start and the
        // others keep their offsets from it.
        Historian<?> relative = create(CsvHistorianExtensionPoint.INSTANCE, "relative", new CsvHistorianSettings(file.toString(), true));
        Instant now = Instant.parse("2030-06-01T00:00:00Z");
        // Queried for 60 s from the instant now: the row holding 7 lands just before the start and
        // falls outside, while the rows holding 8 and 9, ten and twenty seconds after it, fall
        // inside.
        assertEquals(List.of(8.0, 9.0), StoringHistorianJobs.raw(relative.getQueryEngine().orElseThrow(), QualifiedPath.of("histprov", "relative").extend("tag", "Level"), now, now.plusSeconds(60)));

        // A row shorter than the header, such as a trailing blank line, is skipped.
        Path shortRows = folder.resolve("short.csv");
        // Here the timestamp is the second column, so values are matched by header name, not
        // position; the blank last line is shorter than the header and gives no row.
        Files.writeString(shortRows, "Flow,t_stamp\n1.5,2026-01-01 00:00:00\n\n");
        Historian<?> withBlankLine = create(CsvHistorianExtensionPoint.INSTANCE, "short", new CsvHistorianSettings(shortRows.toString(), false));
        assertEquals(List.of(1.5), StoringHistorianJobs.raw(withBlankLine.getQueryEngine().orElseThrow(), QualifiedPath.of("histprov", "short").extend("tag", "Flow"), first, first.plusSeconds(60)));
    }

    @Test
    void csvWithoutItsFileReportsErrored() throws Exception {
        Historian<?> csv = create(CsvHistorianExtensionPoint.INSTANCE, "csv", new CsvHistorianSettings(folder.resolve("none.csv").toString(), false));
        // A missing file does not make startup throw; the historian starts and reports the Errored
        // state instead.
        assertEquals(ProfileStatus.State.Errored, csv.getStatus().getState());
    }

    @Test
    void simulatorGeneratesValuesOverTheAskedRange() throws Exception {
        // The cast is needed because legacyRaw takes a TagHistoryQueryInterface; the simulator
        // needs no settings.
        TagHistoryQueryInterface simulator = (TagHistoryQueryInterface) create(SimulatorHistorianExtensionPoint.INSTANCE, "sim", HistorianSettings.EMPTY);
        QualifiedPath ramp = QualifiedPath.of("histprov", "sim").extend("tag", "ramp_10s_100_1s");
        // From 0 to 5,000 ms the ramp gives a row each second from 1,000 to 4,000 ms, rising by
        // ten each time; no row is stamped at either end of the range.
        assertEquals(List.of(List.of(new Date(1_000), 10.0), List.of(new Date(2_000), 20.0),
            List.of(new Date(3_000), 30.0), List.of(new Date(4_000), 40.0)), legacyRaw(simulator, ramp, 0, 5_000));
        // Without a period in the path, the realistic data spreads over the default period.
        assertEquals(List.of(List.of(new Date(150), 60.0), List.of(new Date(300), 62.0), List.of(new Date(450), 60.0)),
            legacyRaw(simulator, QualifiedPath.of("histprov", "sim").extend("tag", "realistic"), 0, 600));
    }

    @Test
    void wideTableBrowsesTablesAndColumnsAndReadsAColumn() throws Exception {
        // A SQLite file in the temporary folder holds one table with an integer timestamp in
        // milliseconds and two value columns.
        String url = "jdbc:sqlite:" + folder.resolve("plant.db");
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE readings(t_stamp INTEGER, flow REAL, level REAL)");
            statement.executeUpdate("INSERT INTO readings VALUES (1000, 1.5, 10), (2000, 2.5, 20), (3000, 3.5, 30)");
        }
        gateway.getDatasourceManager().addDatasource("plant", url);
        TagHistoryQueryInterface wide = (TagHistoryQueryInterface) create(WideDbHistorianExtensionPoint.INSTANCE, "wide",
            new WideDbHistorianSettings("plant"));
        QualifiedPath root = QualifiedPath.of("histprov", "wide");
        // The root lists the table; one level down every column is listed in declared order, the
        // timestamp column included.
        assertEquals(List.of("readings"), names(new ArrayList<>(wide.browse(root, new BrowseFilter()).getResults())));
        assertEquals(List.of("t_stamp", "flow", "level"),
            names(new ArrayList<>(wide.browse(root.extend("table", "readings"), new BrowseFilter()).getResults())));

        QualifiedPath flow = root.extend("table", "readings").extend("timestamp", "t_stamp").extend("column", "flow");
        // Starting at 1,500 ms leaves out the row at 1,000; the end at 5,000 lies past the last
        // row at 3,000.
        assertEquals(List.of(List.of(new Date(2_000), 2.5), List.of(new Date(3_000), 3.5)), legacyRaw(wide, flow, 1_500, 5_000));
        // Rows stamped exactly at the start or the end are read.
        assertEquals(List.of(List.of(new Date(1_000), 1.5), List.of(new Date(2_000), 2.5)), legacyRaw(wide, flow, 1_000, 2_000));
    }
}
