/*
 * Checks model rules through the public builders and factories: how query options validate keys
 * and time ranges and derive end times and windows, how TimeWindow converts between units and
 * refuses bad lengths, and how DataPointFactory types values and fills defaults. Each test builds
 * values from the shared TAG and START and asserts either a result or the exception type thrown.
 */
package com.garvozo.historian.common.model;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelRulesTest {

    /**
     * One source path, histprov Core then tag Flow, used for every key and point below.
     */
    private static final QualifiedPath TAG = QualifiedPath.of("histprov", "Core").extend("tag", "Flow");
    private static final Instant START = Instant.parse("2026-01-01T00:00:00Z");

    @Test
    void queryOptionsValidateKeysAndTimes() {
        assertThrows(IllegalArgumentException.class, () -> RawQueryOptions.builder().startTime(START).build());
        RawQueryOptions.Builder endOnly = RawQueryOptions.builder().addQueryKey(new RawQueryKey(TAG)).endTime(START);
        assertThrows(IllegalArgumentException.class, endOnly::build);
        RawQueryOptions.Builder backwards = RawQueryOptions.builder().addQueryKey(new RawQueryKey(TAG))
            .startTime(START).endTime(START.minusSeconds(1));
        assertThrows(IllegalArgumentException.class, backwards::build);

        // Range parts add up: 1 hour plus 30 minutes gives an end time 90 minutes after START.
        RawQueryOptions ranged = RawQueryOptions.builder().addQueryKey(new RawQueryKey(TAG))
            .startTime(START).rangeHours(1).rangeMinutes(30)
            .addQualityLevel(QualityCode.Level.Good).addQualityLevel(QualityCode.Level.Bad).build();
        assertEquals(START.plus(Duration.ofMinutes(90)), ranged.getTimeRange().orElseThrow().endTime());
        // Accepted level values keep the order the levels were added, Good before Bad.
        assertArrayEquals(new int[] {QualityCode.Level.Good.bits(), QualityCode.Level.Bad.bits()},
            ranged.getQualityLevelFilter().getAcceptedLevelValues());
        // Rebuilding from existing options keeps the derived time range.
        assertEquals(ranged.getTimeRange(), RawQueryOptions.builder(ranged).build().getTimeRange());

        // Windows are set but neither start nor end time is given.
        AggregatedQueryOptions.Builder noRange = AggregatedQueryOptions.builder()
            .addQueryKey(AggregatedQueryKey.of(TAG, LegacyAggregateAdapter.of(AggregationMode.Average)))
            .withHourWindows(1);
        // This missing range fails with NullPointerException, not the IllegalArgumentException of
        // raw options.
        assertThrows(NullPointerException.class, noRange::build);
        // With no window given, the window comes from the return size: one hour over 4 points is
        // 15 minutes, 900000 ms.
        AggregatedQueryOptions bySize = AggregatedQueryOptions.builder()
            .addQueryKey(AggregatedQueryKey.of(TAG, LegacyAggregateAdapter.of(AggregationMode.Average)))
            .startTime(START).endTime(START.plus(Duration.ofHours(1))).returnSize(4).build();
        assertEquals(TimeWindow.ofMillis(Duration.ofMinutes(15).toMillis()), bySize.getTimeWindow());
        assertEquals(4, bySize.getReturnSize().orElseThrow());
    }

    @Test
    void timeWindowArithmetic() {
        // Building from a Duration equals building with the matching unit factory.
        assertEquals(TimeWindow.ofMinutes(90), TimeWindow.of(Duration.ofMinutes(90)));
        assertEquals(TimeWindow.ofHours(2), TimeWindow.of(Duration.ofHours(2)));
        assertEquals(120, TimeWindow.ofHours(2).toMinutes());
        // 14 days converts to 2 weeks, and 12 months to 1 year.
        assertEquals(2, TimeWindow.ofDays(14).toWeeks());
        assertEquals(1, TimeWindow.ofMonths(12).toYears());
        assertEquals(48, TimeWindow.ofDays(2).toHours());
        // withUnit restates the same span in another unit: 2 minutes becomes 120 seconds.
        assertEquals(TimeWindow.ofSeconds(120), TimeWindow.ofMinutes(2).withUnit(ChronoUnit.SECONDS));
        // A zero-length window and a nanosecond unit are both refused.
        assertThrows(IllegalArgumentException.class, () -> TimeWindow.ofMinutes(0));
        assertThrows(IllegalArgumentException.class, () -> TimeWindow.of(1, ChronoUnit.NANOS));
        // A week-based window cannot be turned into a Duration.
        assertThrows(UnsupportedOperationException.class, () -> TimeWindow.ofWeeks(1).toDuration());
    }

    @Test
    void dataPointFactoryTypesValues() {
        AtomicPoint<Integer> number = DataPointFactory.createAtomicPoint(7, QualityCode.Good, START, TAG);
        // The value class is taken from the value itself, here Integer.
        assertEquals(Integer.class, number.valueClass().orElseThrow());

        // The qualified-value overload takes value, quality and a Date timestamp, which comes back
        // as the Instant START.
        AtomicPoint<Object> fromValue = DataPointFactory.createAtomicPoint(
            new BasicQualifiedValue("on", QualityCode.Bad_Stale, Date.from(START)), TAG);
        assertEquals("on", fromValue.value());
        assertEquals(QualityCode.Bad_Stale, fromValue.quality());
        assertEquals(START, fromValue.timestamp());

        // Null value and null quality are accepted, and the quality defaults to Good.
        AtomicPoint<Object> empty = DataPointFactory.createAtomicPoint(null, null, START, TAG);
        assertNull(empty.value());
        assertEquals(QualityCode.Good, empty.quality());

        // A value of a type the factory does not handle, such as StringBuilder, is refused.
        assertThrows(IllegalArgumentException.class,
            () -> DataPointFactory.createAtomicPoint(new StringBuilder("x"), QualityCode.Good, START, TAG));
        // Without a snapshot time given, the point has none.
        assertTrue(DataPointFactory.createAtomicPoint(1.5, QualityCode.Good, START, TAG).snapshotTimestamp().isEmpty());
    }
}
