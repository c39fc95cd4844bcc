package com.garvozo.historian.gateway.tags.actor;

import com.garvozo.historian.gateway.tags.actor.compression.AnalogFanCompressor;
import com.garvozo.historian.gateway.tags.actor.compression.DeadbandCompressor;
import com.garvozo.historian.gateway.tags.actor.compression.NonCompressor;
import com.garvozo.historian.gateway.tags.actor.compression.ValueCompressor;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValueCompressionTest {

    private static QualifiedValue good(Object value, long time) {
        return new BasicQualifiedValue(value, QualityCode.Good, new Date(time));
    }

    private static List<Object> kept(ValueCompressor compressor, QualifiedValue... values) {
        List<Object> kept = new ArrayList<>();
        for (QualifiedValue value : values) {
            compressor.putValue(value).forEach(v -> kept.add(v.getValue()));
        }
        return kept;
    }

    @Test
    void deadbandKeepsOnlyValuesOutsideTheDeadband() {
        ValueCompressor compressor = new DeadbandCompressor(Deadband.createAbsolute(1.0, false));
        assertEquals(List.of(10.0, 11.5, 9.0),
            kept(compressor, good(10.0, 0), good(10.5, 1_000), good(11.5, 2_000), good(11.6, 3_000), good(9.0, 4_000)));
        // A bad value after a good one is kept; a second bad one is not.
        assertEquals(List.of(9.0), kept(compressor,
            new BasicQualifiedValue(9.0, QualityCode.Bad_Stale, new Date(5_000)),
            new BasicQualifiedValue(20.0, QualityCode.Bad_Stale, new Date(6_000))));
        // A percent deadband is a share of the engineering range: 10% of 0..50 is 5.
        ValueCompressor percent = new DeadbandCompressor(Deadband.createPercent(0.0, 50.0, 10));
        assertEquals(List.of(1.0, 7.0), kept(percent, good(1.0, 0), good(5.0, 1_000), good(7.0, 2_000)));
    }

    @Test
    void analogFanKeepsTheCornersOfTheLine() {
        ValueCompressor compressor = new AnalogFanCompressor(0.5, DataType.Float8);
        // A straight ramp stays in the fan, so after the first value only the corner before the
        // jump is kept.
        assertEquals(List.of(0.0, 3.0), kept(compressor,
            good(0.0, 0), good(1.0, 1_000), good(2.0, 2_000), good(3.0, 3_000), good(10.0, 4_000)));
        assertEquals(InterpolationMode.Analog_Compressed, compressor.getDeadbandMode());
        assertEquals(List.of(10.0), compressor.flush().stream().map(QualifiedValue::getValue).toList());
        // A quality change ends the sequence: the value held in the fan is kept before the bad one.
        assertEquals(List.of(0.0, 2.0, 5.0), kept(new AnalogFanCompressor(0.5, DataType.Float8),
            good(0.0, 0), good(1.0, 1_000), good(2.0, 2_000), new BasicQualifiedValue(5.0, QualityCode.Bad_Stale, new Date(3_000))));
    }

    @Test
    void nonCompressorKeepsEachChange() {
        ValueCompressor compressor = new NonCompressor(InterpolationMode.Discrete);
        assertEquals(List.of(1, 2, 2), kept(compressor, good(1, 0), good(1, 0), good(2, 1_000), good(2, 2_000)));
    }

    @Test
    void samplingAgesHoldBackAndForceValues() {
        BasicPropertySet ages = new BasicPropertySet();
        ages.set(TagHistoryProps.HistoryMaxAge, 10);
        ages.set(TagHistoryProps.HistoryMaxAgeUnits, TimeUnits.SEC);
        ages.set(TagHistoryProps.HistoryTimeDeadband, 2);
        ages.set(TagHistoryProps.HistoryTimeDeadbandUnits, TimeUnits.SEC);
        assertEquals(new SamplingAgeManager.TimeBasedAgeManager(10_000, 2_000), SamplingAgeManager.create(ages));
        assertSame(SamplingAgeManager.NO_MAX_AGE, SamplingAgeManager.create(new BasicPropertySet()));

        Instant start = Instant.parse("2026-01-01T00:00:00Z");
        SamplingAgeManager manager = new SamplingAgeManager.TimeBasedAgeManager(Clock.fixed(start, ZoneOffset.UTC), 10_000, 2_000);
        manager.markValuesStored(new Date(0));

        // A value 1 s after the last stored one is held back for the rest of the minimum age.
        List<QualifiedValue> early = List.of(good(5.0, 1_000));
        assertEquals(1_000, manager.checkMinAge(early));
        assertFalse(manager.markNoValuesAndCheckAge());

        // Once the minimum age has passed, the held value is due.
        SamplingAgeManager.TimeBasedAgeManager.clock.set(Clock.fixed(start.plusSeconds(3), ZoneOffset.UTC));
        assertTrue(manager.markNoValuesAndCheckAge());
        assertEquals(early, manager.getAndClearPending());

        // With nothing new for the maximum age, a value is due again.
        SamplingAgeManager.TimeBasedAgeManager.clock.set(Clock.fixed(start.plusSeconds(9), ZoneOffset.UTC));
        assertFalse(manager.markNoValuesAndCheckAge());
        SamplingAgeManager.TimeBasedAgeManager.clock.set(Clock.fixed(start.plusSeconds(10), ZoneOffset.UTC));
        assertTrue(manager.markNoValuesAndCheckAge());
    }
}
