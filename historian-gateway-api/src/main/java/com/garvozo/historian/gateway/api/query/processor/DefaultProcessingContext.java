package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.QueryablePointType;
import com.garvozo.historian.common.model.data.TemporalPointType;
import com.garvozo.historian.common.model.options.QueryKey;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A default implementation of the {@link ProcessingContext} interface. It uses a map of query keys to property sets to
 * store context values.
 *
 * @param properties the context values for each query key.
 * @param <K>        The type of query key used in configuring point subscriptions.
 * @param <T>        The type of time series data in which the query key will be used for.
 */
public record DefaultProcessingContext<K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>>
    (Map<K, PropertySet> properties) implements ProcessingContext<K, T> {

    /**
     * The default compact constructor which ensures immutability of the properties map.
     *
     * @param properties the context values for each query key.
     */
    public DefaultProcessingContext {
        // Map.copyOf also rejects null keys and values. The copy is shallow; the builder replaces
        // a key's PropertySet rather than changing it.
        Objects.requireNonNull(properties, "properties must not be null");
        properties = Map.copyOf(properties);
    }

    /**
     * Creates a new builder for constructing {@link DefaultProcessingContext} objects.
     *
     * @param <K> The type of query key used in configuring point subscriptions.
     * @param <T> The type of time series data in which the query key will be used for.
     * @return a new builder instance.
     */
    public static <K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>>
    Builder<K, T> builder() {
        return new Builder<>();
    }

    /**
     * Retrieves a context value for the given query key and property.
     *
     * @param queryKey the query key to retrieve the property value for.
     * @param property the property to retrieve the value of.
     * @param <V>      The type of property value.
     * @return an optional containing the property value if present, otherwise an empty optional.
     */
    @Override
    public <V> Optional<V> getContextValue(K queryKey, Property<V> property) {
        // A key that is absent gives an empty result. So does a key whose set returns null for the
        // property, since Optional.map turns null into empty.
        return Optional.ofNullable(properties.get(queryKey))
            .map(propertySet -> propertySet.get(property));
    }

    /**
     * Abstract base class for builder implementations.
     *
     * @param <K> The type of query key used in configuring point subscriptions.
     * @param <T> The type of time series data in which the query key will be used for.
     * @param <B> The concrete builder type.
     */
    protected abstract static class AbstractBuilder
        <K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>, B extends AbstractBuilder<K, T, B>> {

        protected final Map<K, PropertySet> properties;

        /**
         * Each builder owns one mutable map that every build() call copies.
         */
        protected AbstractBuilder() {
            this.properties = new HashMap<>();
        }

        /**
         * Returns this builder instance for method chaining.
         *
         * @return this builder instance
         */
        protected abstract B self();

        /**
         * Adds a property value for a specific query key.
         *
         * @param queryKey the query key to associate the property value with.
         * @param property the property key.
         * @param value    the property value.
         * @param <V>      The type of property value.
         * @return this builder instance for method chaining.
         */
        public <V> B addPropertyValue(K queryKey, Property<V> property, V value) {
            // Nulls are rejected here so an absent value is always a missing entry rather than a
            // stored null.
            Objects.requireNonNull(queryKey, "queryKey must not be null");
            Objects.requireNonNull(property, "property must not be null");
            Objects.requireNonNull(value, "value must not be null");

            // Each call puts a fresh copy of the key's set, so a set already in a built context
            // is not changed by later calls.
            PropertySet propertySet = properties.containsKey(queryKey)
                ? new BasicPropertySet(properties.get(queryKey))
                : new BasicPropertySet();
            propertySet.set(property, value);
            properties.put(queryKey, propertySet);

            return self();
        }

    }

    /**
     * Builder for constructing {@link DefaultProcessingContext} objects.
     *
     * @param <K> The type of query key used in configuring point subscriptions.
     * @param <T> The type of time series data in which the query key will be used for.
     */
    public static class Builder
        <K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>>
        extends AbstractBuilder<K, T, Builder<K, T>>
    {

        /**
         * Returns this builder instance for method chaining.
         *
         * @return this builder instance
         */
        @Override
        protected Builder<K, T> self() {
            return this;
        }

        /**
         * Builds a new {@link DefaultProcessingContext} instance with the configured properties.
         *
         * @return a new {@link DefaultProcessingContext} instance.
         */
        public ProcessingContext<K, T> build() {
            // Each call copies the current key map, so one builder can yield several contexts.
            // Neither keys nor values added later reach earlier contexts.
            return new DefaultProcessingContext<>(properties);
        }

    }

}
