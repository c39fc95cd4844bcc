package com.garvozo.historian.common.model.data;

import com.garvozo.historian.common.model.AggregationType;

/**
 * Extension of {@link DataPoint} containing aggregation metadata.
 *
 * <p>Aggregated points represent values that have been computed from raw data using mathematical
 * operations such as averages, minimums, maximums, or totals.
 *
 * <p>In addition to the standard DataPoint properties, AggregatedPoint includes
 * information about the aggregation method that was used to compute the value.
 *
 * @param <V> the data type of the aggregated value
 * @param <A> the specialized {@link AggregationType} associated with this point.
 *
 * @see DataPoint
 * @see AtomicPoint
 * @see AggregationType
 */
public sealed interface AggregatedPoint<V, A extends AggregationType> extends DataPoint<V>
                                                                             permits AggregatedDataPoint {
    /**
     * Returns the aggregation metadata for this point.
     *
     * <p>This contains information about which aggregation function was applied.
     *
     * @return the aggregation information, never null
     */
    A aggregationType();

    /**
     * {@inheritDoc}
     *
     * <p>The AggregatedPoint type identifier is {@link StandardDataPointType#AGGREGATED}.
     */
    @Override
    default DataPointType type() {
        // Replaces DataPoint's GENERIC default. The interface is sealed to AggregatedDataPoint, so
        // every aggregated point is that record and reports AGGREGATED.
        return StandardDataPointType.AGGREGATED;
    }
}
