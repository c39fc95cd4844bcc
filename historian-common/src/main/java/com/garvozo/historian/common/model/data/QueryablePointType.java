package com.garvozo.historian.common.model.data;

import com.garvozo.historian.common.model.options.QueryOptions;

/**
 * Interface implemented by types that support specifying {@link QueryOptions}.
 *
 * @param <T> the {@link TemporalPointType}
 */
public interface QueryablePointType<T extends TemporalPointType & QueryablePointType<T>> {

    /**
     * Get the Class of {@link QueryOptions} used to query for this {@link QueryablePointType}. This method is used to determine
     * the correct set of options to use when querying for this type of data. For example, when querying for {@link DataPoint}s of type
     * {@link StandardDataPointType#ATOMIC}, this method returns the {@code RawQueryOptions} class. When querying for {@link DataPoint}s
     * of type {@link StandardDataPointType#AGGREGATED}, this method returns the {@code AggregatedQueryOptions} class.
     *
     * @return The type of {@link QueryOptions} used to query for this {@link QueryablePointType}
     */
    Class<? extends QueryOptions<?, T>> getQueryOptionsClass();
}
