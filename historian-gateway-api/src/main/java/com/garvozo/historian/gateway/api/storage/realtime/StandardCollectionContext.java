/*
 * Builds and holds an immutable set of collection properties for realtime storage. A staged
 * builder takes the collection id, then the collection source, then the value origin, and rejects
 * null for each. Only after all three does it offer the optional setters and build. The final
 * stage gathers everything in a mutable BasicPropertySet, fills in the collection time when none
 * was given, and wraps the set in an ImmutablePropertySet. The record then answers lookups,
 * emptiness and equality from that set.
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

import org.jspecify.annotations.NonNull;

/**
 * Equality and the record's generated hash code both depend only on the wrapped property set.
 */
public record StandardCollectionContext(ImmutablePropertySet properties) implements CollectionContext {
	
	@Override
	public boolean hasProperty(Property<?> key) {
		return properties.contains(key);
	}
	
	@Override
	public <T> Optional<T> getValue(Property<T> property) {
		// A null returned by the property set becomes an empty Optional rather than being passed
		// on.
		return Optional.ofNullable(properties.get(property));
	}
	
	@Override
	public PropertySet getProperties() {
		// Hands out a new BasicPropertySet built from the stored properties instead of the stored
		// immutable set itself.
		return new BasicPropertySet(properties);
	}
	
	@Override
	public boolean isEmpty() {
		return properties.getCount() == 0;
	}
	
	@Override
	public @NonNull String toString() {
		return "StandardCollectionContext{" +
				"properties=" + properties +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof StandardCollectionContext that) {
			return Objects.equals(this.properties, that.properties);
		}
		return false;
	}
	
	/**
	 * Each stage is a separate type that stores the values gathered so far and implements the
	 * builder interface for the next call, so the required values can only be supplied in order.
	 * The stage records are named after the step that produced them, not the interface they
	 * implement.
	 */
	final class ContextBuilder {
		
		record BuilderStart() implements CollectionContext.Builder.IdStep {
			@Override
			public CollectionContext.Builder.SourceStep collectionId(String collectionId) {
				return new IdStep(Objects.requireNonNull(collectionId, "collectionId cannot be null"));
			}
		}
		
		record IdStep(String collectionId) implements CollectionContext.Builder.SourceStep {
			@Override
			public CollectionContext.Builder.OriginStep collectionSource(String collectionSource) {
				return new SourceStep(collectionId, Objects.requireNonNull(collectionSource, "collectionSource cannot be null"));
			}
		}
		
		record SourceStep(String collectionId, String collectionSource) implements CollectionContext.Builder.OriginStep {
			@Override
			public CollectionContext.Builder.OptionalStep valueOrigin(ValueOrigin valueOrigin) {
				return new OriginStep(collectionId, collectionSource, Objects.requireNonNull(valueOrigin, "valueOrigin cannot be null"));
			}
		}
		
		static final class OriginStep implements CollectionContext.Builder.OptionalStep {
			private final BasicPropertySet properties;
			
			/**
			 * Reached only after all three required values, so every built context carries a
			 * collection id, a source and a value origin.
			 */
			OriginStep(String collectionId, String collectionSource, ValueOrigin valueOrigin) {
				this.properties = new BasicPropertySet();
				properties.set(StandardProperties.COLLECTION_ID, collectionId);
				properties.set(StandardProperties.COLLECTION_SOURCE, collectionSource);
				properties.set(StandardProperties.VALUE_ORIGIN, valueOrigin);
			}
			
			@Override
			public CollectionContext.Builder.OptionalStep collectionInterval(Duration collectionInterval) {
				properties.set(StandardProperties.COLLECTION_INTERVAL, collectionInterval);
				return this;
			}
			
			@Override
			public CollectionContext.Builder.OptionalStep collectionTime(Instant collectionTime) {
				properties.set(StandardProperties.COLLECTION_TIME, collectionTime);
				return this;
			}
			
			@Override
			public CollectionContext.Builder.OptionalStep isHeartbeat(boolean isHeartbeat) {
				properties.set(StandardProperties.IS_HEARTBEAT, isHeartbeat);
				return this;
			}
			
			@Override
			public <T> CollectionContext.Builder.OptionalStep withProperty(Property<T> key, T value) {
				// Can overwrite any property, including the three required ones and those set by
				// the named methods; the last call wins.
				properties.set(key, value);
				return this;
			}
			
			@Override
			public CollectionContext build() {
				// Defaults the collection time to the moment of build when neither collectionTime
				// nor withProperty supplied one.
				if (!properties.contains(StandardProperties.COLLECTION_TIME)) {
					properties.set(StandardProperties.COLLECTION_TIME, Instant.now());
				}
				
				ImmutablePropertySet immutableProperties = new ImmutablePropertySet(properties);
				return new StandardCollectionContext(immutableProperties);
			}
		}
	}
}
