package com.garvozo.historian.common.model.data;

import com.garvozo.historian.common.model.options.DataPointQueryKey;
import com.garvozo.historian.common.model.options.DataPointQueryOptions;

/**
 * Represents an enumeration of point types conventional to a historical data environment.
 *
 * @see StandardDataPointType
 */
public sealed interface DataPointType extends
    TemporalPointType,
    QueryablePointType<DataPointType>
    permits StandardDataPointType {

    /**
     * Returns the class of {@link DataPoint} this type represents, for instance
     * {@link AtomicPoint} or {@link AggregatedPoint}.
     */
    @Override
    Class<? extends DataPoint<?>> getPointClass();

    /**
     * If this TypedPoint represents a query options subtype, this returns a class representing that subclass.
     */
    @Override
    Class<? extends DataPointQueryOptions<? extends DataPointQueryKey>> getQueryOptionsClass();
}
