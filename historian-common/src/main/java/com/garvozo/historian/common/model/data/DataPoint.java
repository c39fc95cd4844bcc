package com.garvozo.historian.common.model.data;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Represents a temporal point which is conventional to a historical data environment.
 *
 * <p>All DataPoints, by definition, have an associated timestamp and quality. The value may be null.
 *
 * <p>DataPoints contain a value and quality directly, as well as a timestamp for
 * when the quality/value pair were true. This timestamp is known as the <i>effective time</i> or
 * <i>effective timestamp</i> sometimes.
 *
 * <p>DataPoint interface contain a snapshot timestamp, which is the timestamp when the
 * quality/value pair information were <i>received</i>. For historical points, this should not
 * necessarily be the same as the effective time. It might be for live data, but is otherwise unlikely.
 *
 * <p>All DataPoints which don't have a snapshot timestamp should have a value of `Optional.empty()`
 * for snapshot timestamp.
 *
 * @param <V> the type of value wrapped by this temporal point.
 * @see AtomicPoint
 * @see AggregatedPoint
 */
public sealed interface DataPoint<V> extends SnapshotCapable, TemporalPoint<V, DataPointType>  permits AggregatedPoint, AtomicPoint {

    /**
     * The value associated with this DataPoint.
     *
     * <p>Some generic points (particularly {@link AtomicPoint}s) may not have an underlying
     * point at all, and may intend for this to indicate the absence of a value. In such cases the value will be null.
     *
     * <p>If you're interacting with a DataPoint, you should expect that the value is strictly of
     * the return value of {@link #valueClass()} as a fallback if the full context is unknown.
     */
    @Override
    @Nullable V value();

    /**
     * {@inheritDoc}
     *
     * <p>The DataPoint type identifier is {@link StandardDataPointType#GENERIC}.
     */
    @Override
    default DataPointType type() {
        // AtomicPoint overrides this with ATOMIC and AggregatedPoint with AGGREGATED. DataPoint is
        // sealed to those two, so this default only shows through if one of them stops overriding
        // it.
        return StandardDataPointType.GENERIC;
    }

    /**
     * Returns the quality code that defines the condition of the associated value.
     */
    QualityCode quality();

    /**
     * Returns the value class for this entry, if known.
     *
     * <p>By default this is the runtime class of the value, or empty if the value is null.
     *
     * @return an Optional containing the value class if known, otherwise empty
     */
    default Optional<Class<V>> valueClass() {
        // Reports the runtime class, not the declared V. For example, a DataPoint<Number> holding
        // 5 returns Integer.class.
        V value = value();
        if (value == null) {
            return Optional.empty();
        }
        // getClass() only guarantees a class of some subtype of V, so the cast to Class<V> is
        // unchecked.
        @SuppressWarnings("unchecked")
        Class<V> clazz = (Class<V>) value.getClass();
        return Optional.of(clazz);
    }
}
