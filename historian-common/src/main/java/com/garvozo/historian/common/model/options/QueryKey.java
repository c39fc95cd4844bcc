package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.QueryablePointType;
import com.garvozo.historian.common.model.data.TemporalPointType;

/**
 * A set of parameters identifying what to load from a history source, bound to a point type.
 * <p>
 * The {@link QueryKey} is a sealed interface to ensure that the appropriate matching
 * {@link QueryKey} is passed down to an implementation of a {@link QueryOptions}.
 *
 * @param <T> The point type this query key is bound to.
 * @see QueryOptions
 * @see DataPointQueryKey
 * @see ComplexQueryKey
 */
public sealed interface QueryKey<T extends TemporalPointType & QueryablePointType<T>> permits
    DataPointQueryKey, ComplexQueryKey {

    /**
     * The point type this query key is bound to.
     * @return The point type for this query key.
     */
    T pointType();

}
