package com.garvozo.historian.common.model.data;

import java.time.Instant;

/**
 * Represents a temporal point that is conventional to a historical data environment.
 *
 * <p>All AtomicPoints, by definition, have an associated timestamp and quality. It may not
 * necessarily have an associated value.
 *
 * <p>Most code which works with DataPoints will actually just be working with subtypes of the
 * {@link DataPoint} interface, as DataPoint contains most of the relevant interface methods
 * used for most tasks.
 *
 * <p>AtomicPoints contain a value and quality directly, as well as a timestamp for
 * when the quality/value pair were true. This timestamp is known as the <i>effective time</i> or
 * <i>effective timestamp</i> sometimes.
 *
 * <p>AtomicPoints also contain a snapshot timestamp, which is the timestamp when the
 * quality/value pair information was <i>received</i>. For historical points, this should not
 * necessarily be the same as the effective time. It might be for live data, but is otherwise unlikely.
 *
 * <p>AtomicPoints which don't have a snapshot timestamp should have a value of `Optional.empty()`
 * for snapshot timestamp.
 *
 * @param <V> the data type of the value
 * @see DataPoint
 * @see AggregatedPoint
 */
public sealed interface AtomicPoint<V> extends DataPoint<V> permits DataPointFactory.AtomicPointImpl {
    /**
     * {@inheritDoc}
     *
     * <p>The AtomicPoint type returns the generic {@link StandardDataPointType#ATOMIC} by default,
     * but this type may be overridden by subtypes.
     */
    @Override
    default DataPointType type() {
        // The interface is sealed to DataPointFactory.AtomicPointImpl, whose shown subclasses do
        // not override this. As a result, every atomic point reports ATOMIC.
        return StandardDataPointType.ATOMIC;
    }

    /**
     * Returns a copy of this point with the snapshot timestamp set to the current system time.
     *
     * <p>This is a convenience method that marks when this point is being captured as
     * a snapshot in time.
     *
     * @return a copy with snapshot timestamp set to now
     */
    @Override
    default AtomicPoint<V> withSnapshot() {
        // The clock is read once, at call time. The effective timestamp is kept and only the
        // snapshot timestamp changes.
        return withSnapshot(Instant.now());
    }

    /**
     * Returns a copy of this point with the specified snapshot timestamp.
     *
     * <p>The snapshot timestamp represents when the quality/value pair information
     * was received by the system, which may differ from the effective timestamp.
     *
     * @param snapshotTime the timestamp to associate with this snapshot
     * @return a copy with the specified snapshot timestamp
     */
    @Override
    AtomicPoint<V> withSnapshot(Instant snapshotTime);
}
