/*
 * Registers the module's aggregation functions in the shared AggregationFunctionRegistry, then
 * feeds one fixed block of five values through each mode and compares the results with worked
 * figures. The aggregate helper passes each value as raw and unfinished, then a held 0 at 10 s as
 * interpolated and finished, and returns the values from that last call. The bad value at 4 s
 * holds until the next value at 6 s, so quality-aware modes see 8 s of good data.
 */
package com.garvozo.historian.gateway.query;

import com.garvozo.historian.gateway.HistorianGatewayHook;
import com.garvozo.historian.gateway.query.aggregates.PythonAggregate;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;
import com.garvozo.ignition.gateway.standin.StandInGateway;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each aggregation mode over one block [0 s, 10 s) of values 0, 30, (bad 999), 20, 0 at 0, 2, 4,
 * 6 and 8 s; the block finishes with the last value held to its end.
 */
class AggregationFunctionsTest {

    private static final List<QualifiedValue> BLOCK = List.of(
        value(0, 0), value(30, 2_000), new BasicQualifiedValue(999, QualityCode.Bad_Stale, new Date(4_000)),
        value(20, 6_000), value(0, 8_000));

    private static QualifiedValue value(Object v, long time) {
        return new BasicQualifiedValue(v, QualityCode.Good, new Date(time));
    }

    /**
     * The gateway hook registers a function for each mode; the manager adds the ad-hoc Python one.
     */
    @BeforeAll
    static void registerAsTheHookDoes() {
        // The anonymous subclass's instance initializer calls registerAggregationFunctions during
        // construction, without any gateway being started.
        new HistorianGatewayHook() {
            {
                registerAggregationFunctions();
            }
        };
        // The ad-hoc Python aggregate is registered with a factory. getAggregate is later given an
        // AdHocPythonAggregate that holds a script.
        AggregationFunctionRegistry.get().register(new AdHocPythonAggregate(), new PythonAggregate.PythonAggregateFactory());
    }

    private static List<Object> aggregate(AggregationMode mode) {
        return aggregate(AggregationFunctionRegistry.get().getAggregate(mode));
    }

    private static List<Object> aggregate(AggregationFunction function) {
        // A new BlockContext for each run spans 0 to 10 000 ms, so nothing kept in it carries over
        // from one mode to the next.
        BlockContext block = new BlockContext(0, 10_000);
        QueryContext query = new QueryContext(BasicTagHistoryQueryParams.newBuilder().build());
        for (QualifiedValue value : BLOCK) {
            function.process(value, false, false, block, query);
        }
        // Only this closing call's result is used. For MinMax, for example, it yields two values,
        // 0 and 30.
        QualifiedValue[] result = function.process(value(0, 10_000), true, true, block, query);
        return Arrays.stream(result).map(QualifiedValue::getValue).toList();
    }

    @Test
    void extremesAndRange() {
        // The bad 999 is ignored, so the good values 0, 30, 20 and 0 give a minimum of 0, a
        // maximum of 30 and a range of 30.0.
        assertEquals(List.of(0), aggregate(AggregationMode.Minimum));
        assertEquals(List.of(30), aggregate(AggregationMode.Maximum));
        assertEquals(List.of(0, 30), aggregate(AggregationMode.MinMax));
        assertEquals(List.of(30.0), aggregate(AggregationMode.Range));
    }

    @Test
    void averagesSumsAndSpread() {
        // SimpleAverage and Sum use the four good values: 50 / 4 = 12.5 and 50. Average gives
        // 15.0, so it is not the plain mean of those four.
        assertEquals(List.of(12.5), aggregate(AggregationMode.SimpleAverage));
        assertEquals(List.of(15.0), aggregate(AggregationMode.Average));
        assertEquals(List.of(50.0), aggregate(AggregationMode.Sum));
        // Variance is the population variance of the four good values. The squared deviations from
        // 12.5 are 156.25, 306.25, 56.25 and 156.25, which sum to 675, and 675 / 4 = 168.75.
        assertEquals(List.of(168.75), aggregate(AggregationMode.Variance));
        assertEquals(Math.sqrt(168.75), (double) aggregate(AggregationMode.StdDev).get(0), 1e-9);
    }

    @Test
    void countsAndLastValue() {
        // Count is the 4 good values, and LastValue is the 0 at 8 s.
        assertEquals(List.of(4), aggregate(AggregationMode.Count));
        assertEquals(List.of(0), aggregate(AggregationMode.LastValue));
        assertEquals(List.of(1), aggregate(AggregationMode.CountOn));
        assertEquals(List.of(2), aggregate(AggregationMode.CountOff));
        // DurationOn 4 matches the nonzero spans from 2 to 4 s and 6 to 8 s, and DurationOff 4
        // matches 0 to 2 s and 8 to 10 s. The bad span from 4 to 6 s counts as neither.
        assertEquals(List.of(4), aggregate(AggregationMode.DurationOn));
        assertEquals(List.of(4), aggregate(AggregationMode.DurationOff));
    }

    @Test
    void qualityPercentages() {
        // Good time is 8 of the block's 10 s. Bad time is the 2 s from the bad value at 4 s to the
        // next value at 6 s.
        assertEquals(0.8, (double) aggregate(AggregationMode.PctGood).get(0), 1e-9);
        assertEquals(0.2, (double) aggregate(AggregationMode.PctBad).get(0), 1e-9);
    }

    @Test
    void adHocPythonAggregateRunsItsFunction() {
        new StandInGateway("gw");
        String script = String.join("\n",
            "def maxOfGood(qval, interpolated, finished, blockContext, queryContext):",
            "    if qval is not None and not interpolated and qval.getQuality().isGood():",
            "        blockContext.put('m', max(blockContext.getOrDefault('m', 0), qval.getValue()))",
            "    if finished:",
            "        return (blockContext.get('m'), 192)");
        // The script keeps the running maximum of good, non-interpolated values in the block
        // context and returns it with quality 192 once finished. The closing held 0 is
        // interpolated and ignored, so the result is 30.
        AggregationFunction python = AggregationFunctionRegistry.get().getAggregate(new AdHocPythonAggregate(script));
        assertEquals(List.of(30), aggregate(python));

        BlockContext block = new BlockContext(0, 10_000);
        // A script that divides by zero yields a single result with quality Error_ExpressionEval,
        // and process returns normally instead of throwing.
        QualifiedValue[] failed = AggregationFunctionRegistry.get()
            .getAggregate(new AdHocPythonAggregate("def broken(qval, i, f, b, q):\n    return 1 / 0"))
            .process(value(1, 0), false, true, block, new QueryContext(BasicTagHistoryQueryParams.newBuilder().build()));
        assertArrayEquals(new Object[] {QualityCode.Error_ExpressionEval},
            Arrays.stream(failed).map(QualifiedValue::getQuality).toArray());
    }
}
