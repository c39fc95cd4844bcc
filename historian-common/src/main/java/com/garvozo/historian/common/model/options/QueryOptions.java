package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.QueryablePointType;
import com.garvozo.historian.common.model.data.TemporalPointType;

import java.util.List;
import java.util.Optional;

/**
 * A set of parameters and source keys to load from a history source, representing a single query-load.
 * <p>
 * Each field in the {@link QueryOptions} object corresponds to some aspect of loading data from a source historian,
 * such as the pointType, time range and batched query keys.
 * <p>
 * The time range and return size are optional; implementors document how they are applied.
 *
 * @see DataPointQueryOptions
 * @see AggregatedQueryOptions
 * @see RawQueryOptions
 * @see ComplexQueryOptions
 * @see MetadataQueryOptions
 */
@SuppressWarnings("unused")
public interface QueryOptions<K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>> {

    /**
     * Get the set of {@link QueryKey QueryKeys} that this {@link QueryOptions} was generated around.
     *
     * @return the set of query keys for this {@link QueryOptions}.
     */
    List<K> getQueryKeys();

    /**
     * The pointType to bind these query options to. Allows consumers (and the generified nature of the query provider
     * interface) to implement varying source interface strategies without requiring an extra runtime type check.
     *
     * @return the pointType of the query. See specific implementors of {@link QueryOptions}.
     */
    T getPointType();

    /**
     * An optional filter on the time range of the history to return.
     *
     * @return an optional {@link TimeRange} that should be applied to the query.
     */
    Optional<TimeRange> getTimeRange();

    /**
     * An optional filter on the maximum number of "records" or "values" to return. This may not be strictly required
     * by some implementors of {@link QueryOptions}, such as for constrained queries on a source historian that can only
     * be defined by time range.
     * <p>
     * In the case of {@link AggregatedQueryOptions}, the return size is calculated from the given time range and
     * window size.
     *
     * @return An optional filter on the maximum number of records this query should return.
     */
    Optional<Integer> getReturnSize();
}
