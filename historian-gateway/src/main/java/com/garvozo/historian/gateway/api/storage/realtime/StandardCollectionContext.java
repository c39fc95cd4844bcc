/*
 * Holds a collection context as an immutable property set and answers lookups against it, while
 * the nested staged builder produces such contexts. The builder chains small records: collection
 * ID, then source, then value origin must be supplied in that order, each step carrying the
 * earlier values forward. The origin step switches to a mutable property set that optional setters
 * fill in any order. The build step supplies a collection time if none was set, then freezes the
 * set into the record.
 */
package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ImmutablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import static java.util.Objects.requireNonNull;

/**
 * Standard implementation of {@link CollectionContext}.
 */
public record StandardCollectionContext(ImmutablePropertySet properties) implements CollectionContext {
    @Override
    public boolean hasProperty(Property<?> key) {
        return properties.contains(key);
    }

    @Override
    public <T> Optional<T> getValue(Property<T> property) {
        // A null result from the property set's get becomes an empty Optional rather than a null
        // reference.
        return Optional.ofNullable(properties.get(property));
    }

    @Override
    public PropertySet getProperties() {
        // Each call builds a new BasicPropertySet from the stored properties instead of returning
        // the stored immutable set itself.
        return new BasicPropertySet(properties);
    }

    @Override
    public boolean isEmpty() {
        // Any context made by the builder holds at least ID, source, origin and time, so only
        // contexts made directly from an empty set report true.
        return properties.getCount() == 0;
    }

    @NotNull
    @Override
    public String toString() {
        return "StandardCollectionContext{" +
            "properties=" + properties +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality depends only on the property sets, so two contexts built with identical values
        // and times compare equal.
        if (o instanceof StandardCollectionContext that) {
            return Objects.equals(properties, that.properties);
        }
        return false;
    }

    /**
     * Type-safe builder following the staged builder pattern.
     * The builder enforces that collection ID, source, and origin must be provided in order,
     * while allowing optional properties to be added in any order before building.
     */
    final class ContextBuilder {
        /**
         * Marker class that represents the start of the builder. We use a record to be consistent with the
         * rest of the builder steps.
         */
        record BuilderStart() implements CollectionContext.Builder.IdStep {
            @Override
            public CollectionContext.Builder.SourceStep collectionId(String collectionId) {
                // Null checks run at each stage, so a missing argument fails at the call that
                // supplies it, not later at build.
                return new IdStep(requireNonNull(collectionId, "collectionId cannot be null"));
            }
        }

        record IdStep(String collectionId) implements CollectionContext.Builder.SourceStep {
            @Override
            public CollectionContext.Builder.OriginStep collectionSource(String collectionSource) {
                return new SourceStep(collectionId, requireNonNull(collectionSource, "collectionSource cannot be null"));
            }
        }

        record SourceStep(String collectionId, String collectionSource)
            implements CollectionContext.Builder.OriginStep {
            @Override
            public CollectionContext.Builder.OptionalStep valueOrigin(ValueOrigin valueOrigin) {
                // This is the last immutable stage; everything after it writes into one mutable
                // set.
                return new OriginStep(collectionId, collectionSource,
                    requireNonNull(valueOrigin, "valueOrigin cannot be null"));
            }
        }

        static final class OriginStep implements CollectionContext.Builder.OptionalStep {
            /**
             * Every optional setter returns this same instance, so a whole chain of calls shares
             * and mutates this one set.
             */
            private final BasicPropertySet properties = new BasicPropertySet();

            OriginStep(String collectionId, String collectionSource, ValueOrigin valueOrigin) {
                this.properties.set(CollectionContext.StandardProperties.COLLECTION_ID, collectionId);
                this.properties.set(CollectionContext.StandardProperties.COLLECTION_SOURCE, collectionSource);
                this.properties.set(CollectionContext.StandardProperties.VALUE_ORIGIN, valueOrigin);
            }

            @Override
            public CollectionContext.Builder.OptionalStep collectionInterval(Duration collectionInterval) {
                this.properties.set(CollectionContext.StandardProperties.COLLECTION_INTERVAL, collectionInterval);
                return this;
            }

            @Override
            public CollectionContext.Builder.OptionalStep collectionTime(Instant collectionTime) {
                this.properties.set(CollectionContext.StandardProperties.COLLECTION_TIME, collectionTime);
                return this;
            }

            @Override
            public CollectionContext.Builder.OptionalStep isHeartbeat(boolean isHeartbeat) {
                this.properties.set(CollectionContext.StandardProperties.IS_HEARTBEAT, isHeartbeat);
                return this;
            }

            @Override
            public <T> CollectionContext.Builder.OptionalStep withProperty(Property<T> key, T value) {
                // Writes into the same set as the standard keys, so it can also target keys such
                // as COLLECTION_ID.
                this.properties.set(key, value);
                return this;
            }

            @Override public CollectionContext build() {
                // The default time is taken at build, not when the builder starts; a time given
                // through collectionTime or withProperty is kept.
                if (!properties.contains(CollectionContext.StandardProperties.COLLECTION_TIME)) {
                    properties.set(CollectionContext.StandardProperties.COLLECTION_TIME, Instant.now());
                }

                // Because the default time is written into the shared set, calling build twice on
                // one step gives both contexts the same collection time.
                var immutableProperties = new ImmutablePropertySet(this.properties);
                return new StandardCollectionContext(immutableProperties);
            }
        }
    }
}
