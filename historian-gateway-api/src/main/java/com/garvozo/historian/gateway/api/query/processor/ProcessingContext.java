package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.QueryablePointType;
import com.garvozo.historian.common.model.data.TemporalPointType;
import com.garvozo.historian.common.model.options.QueryKey;
import com.garvozo.ignition.common.config.Property;

import java.util.Optional;

/**
 * A context which can provide values for query keys during processing.
 * <p>
 * Each {@link QueriedPointProcessor} receives a processing context during initialization, which can be used to
 * decide how to process points for a query key.
 *
 * @param <K>
 *     The type of query key used in configuring point subscriptions.
 * @param <T>
 *     The type of point the query key is used for.
 */
public interface ProcessingContext<K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>> {

    /**
     * Retrieve the value of a property present within the context for the given query key.
     *
     * @param queryKey
     *     The query key to retrieve the property for.
     * @param property
     *     The property key to retrieve the value of.
     *
     * @return An {@link Optional optional} containing the property value if it exists, otherwise an empty optional.
     */
    <V> Optional<V> getContextValue(K queryKey, Property<V> property);

}
