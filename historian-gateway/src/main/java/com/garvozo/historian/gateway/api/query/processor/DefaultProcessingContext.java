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
 * The default context for a query processing operation.
 */
public record DefaultProcessingContext<K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>>(
    Map<K, PropertySet> properties) implements ProcessingContext<K, T> {

    public DefaultProcessingContext {
        Objects.requireNonNull(properties, "properties must not be null");
        // Map.copyOf gives an unmodifiable map, so later builder calls cannot add keys to a built
        // context. The copy is shallow: the PropertySet values are the same instances the builder
        // holds.
        properties = Map.copyOf(properties);
    }

    public static <K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>> Builder<K, T> builder() {
        return new Builder<>();
    }

    @Override
    public <V> Optional<V> getContextValue(K queryKey, Property<V> property) {
        // Empty when there is no property set for the key, and also when the set's get returns
        // null, because Optional.map maps null to empty.
        return Optional.ofNullable(properties.get(queryKey)).map(ps -> ps.get(property));
    }

    /**
     * Abstract builder for constructing {@link DefaultProcessingContext} instances. This allows for subclassing
     * with type information available.
     * @param <K> The query key type
     * @param <T> The query key point type
     * @param <B> The concrete builder type
     */
    public abstract static class AbstractBuilder<K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>, B extends AbstractBuilder<K, T, B>> {
        protected final Map<K, PropertySet> properties = new HashMap<>();

        protected AbstractBuilder() {}

        /**
         * Returns the concrete builder, so chained calls keep the subclass type.
         */
        protected abstract B self();

        /**
         * Adds a property value to the context for the given query key.
         * @param queryKey The query key to associate the property with
         * @param property The property to add
         * @param value The value of the property
         * @return This builder instance for method chaining
         * @param <V> The type of the property value
         */
        public <V> B addPropertyValue(K queryKey, Property<V> property, V value) {
            Objects.requireNonNull(queryKey, "queryKey must not be null");
            Objects.requireNonNull(property, "property must not be null");
            // Null values are rejected, so a stored property never holds null through this
            // builder.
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
     * Builder for constructing {@link DefaultProcessingContext} instances.
     * @param <K> The query key type
     * @param <T> The query key point type
     */
    public static class Builder<K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>> extends AbstractBuilder<K, T, Builder<K, T>> {
        @Override
        protected Builder<K, T> self() {
            return this;
        }

        /**
         * Can be called repeatedly; each context copies the builder's map at that moment.
         */
        public ProcessingContext<K, T> build() {
            return new DefaultProcessingContext<>(properties);
        }
    }
}
