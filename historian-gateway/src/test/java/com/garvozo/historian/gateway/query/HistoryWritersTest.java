/*
 * Runs the wide HistoryWriter, the TallHistoryWriter and the CalculationHistoryWriter over the
 * same two-tag data and checks the exact dataset each one produces. run builds query params for
 * Flow and Level from 0 to 6 s, attaches a DatasetRows as the output, wires in a TwoTagExecutor
 * that serves five fixed values, and executes. The writer itself serves as the executor's
 * QueryController. SimpleAverage and Maximum are registered in the shared registry before any test
 * runs.
 */
package com.garvozo.historian.gateway.query;

import com.garvozo.historian.gateway.query.aggregates.MinMaxAggregate;
import com.garvozo.historian.gateway.query.aggregates.SimpleAverageAggregate;
import com.garvozo.historian.gateway.query.execution.AbstractHistoryQueryExecutor;
import com.garvozo.historian.gateway.query.execution.IndexedQualifiedValue;
import com.garvozo.historian.gateway.query.writing.CalculationHistoryWriter;
import com.garvozo.historian.gateway.query.writing.HistoryWriter;
import com.garvozo.historian.gateway.query.writing.TallHistoryWriter;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.standin.StandInGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The wide, tall and calculation writers filling a dataset from an executor that reads two tags:
 * Flow with 1.0, 3.0, 5.0 at 1, 3, 5 s, and Level with 10.0, 20.0 at 2, 4 s.
 */
class HistoryWritersTest {

    private static final QualifiedPath FLOW = QualifiedPath.of("histprov", "H").extend("tag", "Flow");
    private static final QualifiedPath LEVEL = QualifiedPath.of("histprov", "H").extend("tag", "Level");

    private final StandInGateway gateway = new StandInGateway("gw");

    @BeforeAll
    static void registerFunctions() {
        AggregationFunctionRegistry.get().register(AggregationMode.SimpleAverage, new SimpleAverageAggregate());
        AggregationFunctionRegistry.get().register(AggregationMode.Maximum, new MinMaxAggregate(AggregationMode.Maximum));
    }

    /**
     * Reads the two tags' values in time order.
     */
    private class TwoTagExecutor extends AbstractHistoryQueryExecutor {
        /**
         * Set by startReadingData and drained by readNextFromSource, so a read must start before
         * any values are pulled.
         */
        private Iterator<IndexedQualifiedValue> values;

        TwoTagExecutor(QueryController controller, List<ColumnQueryDefinition> columns) {
            super(controller, columns, LoggerEx.newBuilder().build("test"), QueryMetrics.register(gateway, "test"));
        }

        @Override
        protected List<ColumnDataType> startReadingData(List<QualifiedPath> paths) {
            // Index 0 is Flow and index 1 is Level, following the order of the columns. The values
            // are interleaved by time from 1 s to 5 s.
            values = List.of(
                new IndexedQualifiedValue(0, 1.0, QualityCode.Good, new Date(1_000)),
                new IndexedQualifiedValue(1, 10.0, QualityCode.Good, new Date(2_000)),
                new IndexedQualifiedValue(0, 3.0, QualityCode.Good, new Date(3_000)),
                new IndexedQualifiedValue(1, 20.0, QualityCode.Good, new Date(4_000)),
                new IndexedQualifiedValue(0, 5.0, QualityCode.Good, new Date(5_000))).iterator();
            // Returns one Float8 column type per requested path, in path order.
            return paths.stream().map(p -> ColumnDataType.create(DataType.Float8)).toList();
        }

        @Override
        protected IndexedQualifiedValue readNextFromSource() {
            // Returns null once all five values have been served.
            return values.hasNext() ? values.next() : null;
        }

        @Override
        protected void closeRead() {
        }
    }

    /**
     * A returnSize of -1 with a null aggregate gives raw rows, while a positive returnSize with an
     * aggregate splits 0 to 6 s into that many blocks. columnAggregates becomes aggregationModes,
     * which the calculation writer turns into value columns.
     */
    private DatasetRows run(Function<TagHistoryQueryParams, HistoryWriter> writerFor, int returnSize, Aggregate aggregate,
                     List<Aggregate> columnAggregates) {
        DatasetRows rows = new DatasetRows();
        TagHistoryQueryParams params = BasicTagHistoryQueryParams.newBuilder()
            .paths(List.of(FLOW, LEVEL))
            .startDate(new Date(0)).endDate(new Date(6_000))
            .returnSize(returnSize)
            .aggregationMode(aggregate)
            .aggregationModes(columnAggregates)
            .build();
        HistoryWriter writer = writerFor.apply(params);
        // The output is attached before execute, and the writer is also passed to the executor as
        // its controller.
        writer.setWriter(rows);
        List<ColumnQueryDefinition> columns = List.of(
            new ColumnQueryDefinition(FLOW, aggregate, FillMode.DERIVED, "Flow"),
            new ColumnQueryDefinition(LEVEL, aggregate, FillMode.DERIVED, "Level"));
        writer.setQueryExecutor(new TwoTagExecutor(writer, columns));
        writer.execute();
        // Errors reach DatasetRows through finishWithError, so null here means none was reported.
        assertNull(rows.error);
        return rows;
    }

    @Test
    void wideRawRowsHoldEachColumnsLastValue() {
        DatasetRows rows = run(p -> new HistoryWriter("q", null, p), -1, null, List.of());
        assertEquals(List.of("t_stamp", "Flow", "Level"), List.of(rows.names));
        // Each row holds every column's latest value at that time. Level is null at 1 s because
        // its first value arrives at 2 s, which is why that row uses Arrays.asList, since List.of
        // rejects null.
        assertEquals(List.of(
            Arrays.asList(new Date(1_000), 1.0, null),
            List.of(new Date(2_000), 1.0, 10.0),
            List.of(new Date(3_000), 3.0, 10.0),
            List.of(new Date(4_000), 3.0, 20.0),
            List.of(new Date(5_000), 5.0, 20.0)), rows.rows);
    }

    @Test
    void wideAggregatedRowsOnePerBlock() {
        DatasetRows rows = run(p -> new HistoryWriter("q", null, p), 2, AggregationMode.SimpleAverage, List.of());
        // A returnSize of 2 cuts 0 to 6 s into blocks starting at 0 and 3 s. The first block
        // averages Flow 1.0 and Level 10.0; the second averages Flow (3.0 + 5.0) / 2 = 4.0 and
        // Level 20.0.
        assertEquals(List.of(
            List.of(new Date(0), 1.0, 10.0),
            List.of(new Date(3_000), 4.0, 20.0)), rows.rows);
    }

    @Test
    void tallRawRowsOnePerValue() {
        DatasetRows rows = run(p -> new TallHistoryWriter("q", null, p), -1, null, List.of());
        // Each source value becomes one row, in read order, named by its column alias and carrying
        // its quality as an integer code.
        assertEquals(List.of("path", "value", "quality", "timestamp"), List.of(rows.names));
        assertEquals(List.of(
            List.of("Flow", 1.0, QualityCode.Good.getCode(), new Date(1_000)),
            List.of("Level", 10.0, QualityCode.Good.getCode(), new Date(2_000)),
            List.of("Flow", 3.0, QualityCode.Good.getCode(), new Date(3_000)),
            List.of("Level", 20.0, QualityCode.Good.getCode(), new Date(4_000)),
            List.of("Flow", 5.0, QualityCode.Good.getCode(), new Date(5_000))), rows.rows);
    }

    @Test
    void calculationRowsOnePerTagWithEachAggregate() {
        DatasetRows rows = run(p -> new CalculationHistoryWriter("q", null, p), 1, AggregationMode.SimpleAverage,
            List.of(AggregationMode.SimpleAverage));
        assertEquals(List.of("t_stamp", "tagpath", "SimpleAverage"), List.of(rows.names));
        // A returnSize of 1 makes one block starting at 0 s, so each tag gets one row: Flow (1 + 3
        // + 5) / 3 = 3.0 and Level (10 + 20) / 2 = 15.0, under a column named after the aggregate.
        assertEquals(List.of(
            List.of(new Date(0), "Flow", 3.0),
            List.of(new Date(0), "Level", 15.0)), rows.rows);
    }
}
