package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Context that provides structured metadata about a data collection operation.
 *
 * <p>The CollectionContext provides type-safe access to collection metadata through
 * both standard and extensible properties.
 *
 * <p>Standard properties include:
 * <ul>
 *   <li>Collection identity (ID, source, interval)</li>
 *   <li>Temporal information (collection time)</li>
 *   <li>Data characteristics (heartbeat status, value origin)</li>
 * </ul>
 *
 */
public sealed interface CollectionContext permits StandardCollectionContext, EmptyCollectionContext {

  /**
   * Standard properties for collection context.
   *
   * <p>Provides a namespace for well-known context properties.
   */
  final class StandardProperties {

    /**
     * Unique identifier for this collection via connector not the nodes
     */
    public static final Property<String> COLLECTION_ID = new BasicProperty<>(
        "collectionId",
        String.class
    );

    /**
     * Source or endpoint where the data was collected from
     */
    public static final Property<String> COLLECTION_SOURCE = new BasicProperty<>(
        "collectionSource",
        String.class
    );

    /**
     * Duration between collection attempts of this configuration
     */
    public static final Property<Duration> COLLECTION_INTERVAL = new BasicProperty<>(
        "collectionInterval",
        Duration.class
    );

    /**
     * Timestamp when the collection operation was initiated
     */
    public static final Property<Instant> COLLECTION_TIME = new BasicProperty<>(
        "collectionTime",
        Instant.class
    );

    /**
     * Flag indicating if this is a heartbeat collection
     */
    public static final Property<Boolean> IS_HEARTBEAT = new BasicProperty<>(
        "isHeartbeat",
        Boolean.class
    );

    /**
     * Origin of the collected values
     */
    public static final Property<ValueOrigin> VALUE_ORIGIN = new BasicProperty<>(
        "valueOrigin",
        ValueOrigin.class
    );

    /**
     * Holds constants only and is never instantiated.
     */
    private StandardProperties() {
    }
  }

  /**
   * Checks if a specific property exists in the context.
   *
   * @param property the property to check
   * @return true if the property exists, false otherwise
   */
  boolean hasProperty(Property<?> property);

  /**
   * Gets the value of a specific property from the context.
   *
   * <p>If the property doesn't exist, an empty Optional is returned.
   *
   * @param <T> the type of the property value
   * @param property the property to retrieve
   * @return an Optional containing the property value if present, or empty if not present
   */
  <T> Optional<T> getValue(Property<T> property);

  /**
   * Gets the underlying property set containing all context properties.
   *
   * @return the property set containing all context properties
   */
  PropertySet getProperties();

  /**
   * Gets the unique identifier for this collection within a connector.
   *
   * @return an Optional containing the collection ID, if present
   */
  default Optional<String> collectionId() {
    // Each accessor reads through getValue with the shared key. A value set through withProperty
    // under the same key is returned here too.
    return getValue(StandardProperties.COLLECTION_ID);
  }

  /**
   * Gets the source or endpoint from which the data was collected.
   *
   * @return an Optional containing the collection source, if present
   */
  default Optional<String> collectionSource() {
    return getValue(StandardProperties.COLLECTION_SOURCE);
  }

  /**
   * Gets the interval between collection attempts of this configuration.
   *
   * @return an Optional containing the interval duration, if present
   */
  default Optional<Duration> collectionInterval() {
    return getValue(StandardProperties.COLLECTION_INTERVAL);
  }

  /**
   * Gets the timestamp when the collection operation was initiated.
   *
   * <p>This marks the start time of the collection process, not individual value timestamps.
   *
   * @return an Optional containing the collection time, if present
   */
  default Optional<Instant> collectionTime() {
    return getValue(StandardProperties.COLLECTION_TIME);
  }

  /**
   * Checks if this is a heartbeat collection.
   *
   * <p>This method returns false if the property is not present.
   *
   * @return true if this is a heartbeat collection, false otherwise
   */
  default boolean isHeartbeat() {
    // An absent flag counts as not a heartbeat, so this cannot tell "unset" from false. Use
    // getValue(IS_HEARTBEAT) when that difference matters.
    return getValue(StandardProperties.IS_HEARTBEAT).orElse(false);
  }

  /**
   * Gets the origin of the collected values.
   *
   * @return an Optional containing the value origin, if present
   */
  default Optional<ValueOrigin> valueOrigin() {
    return getValue(StandardProperties.VALUE_ORIGIN);
  }

  /**
   * Checks if this context is empty (contains no properties).
   *
   * @return true if the context contains no properties, false otherwise
   */
  boolean isEmpty();

  /**
   * Returns the shared empty context with no properties.
   *
   * @return an empty context instance
   */
  static CollectionContext empty() {
    // Every caller gets the same shared instance.
    return EmptyCollectionContext.INSTANCE;
  }

  /**
   * Creates a builder using the step builder pattern to enforce that
   * required fields are set before allowing the creation of the context object.
   *
   * @return the step builder, starting at ID required
   */
  static Builder.IdStep builder() {
    // The chain starts at the ID step. build() is only reachable after the ID, source and origin
    // have been set, in that order.
    return new StandardCollectionContext.ContextBuilder.BuilderStart();
  }

  /**
   * Silences the hint that the single-method step interfaces could be marked functional.
   */
  @SuppressWarnings("InterfaceMayBeAnnotatedFunctional")
  final class Builder {

    /**
     * Each required step exposes only the next setter, so leaving out a required field is a
     * compile error rather than a runtime check.
     */
    public interface IdStep {

      SourceStep collectionId(String collectionId);
    }

    public interface SourceStep {

      OriginStep collectionSource(String source);
    }

    public interface OriginStep {

      OptionalStep valueOrigin(ValueOrigin valueOrigin);
    }

    /**
     * Once the required fields are set, optional setters return this same step and may be called
     * in any order or skipped.
     */
    public interface OptionalStep {

      OptionalStep collectionInterval(Duration collectionInterval);

      OptionalStep collectionTime(Instant time);

      OptionalStep isHeartbeat(boolean isHeartbeat);

      /**
       * Convenience method to add a custom property.
       *
       * @param property the property to add
       * @param value    the value for the property
       * @return this builder
       * @see CollectionContext.Builder
       */
      <T> OptionalStep withProperty(Property<T> property, T value);

      CollectionContext build();
    }
  }
}
