package com.garvozo.historian.gateway.api.storage.realtime;

import java.util.Objects;
import java.util.UUID;

/**
 * Unique identifier for a data collector instance.
 *
 * <p>The identifier always includes a {@link CollectionMode} to indicate whether
 * the collector operates in MANUAL or STREAMING mode.
 *
 */
public record CollectorId(String id, CollectionMode mode) {

  /**
   * Creates a new CollectorId with the specified id and mode.
   *
   * @param id the string representation of the collector ID
   * @param mode the collection operation mode
   * @throws NullPointerException if id or mode is null
   */
  public CollectorId {
    // Both fields are required. An empty id string is still accepted.
    Objects.requireNonNull(id, "id cannot be null");
    Objects.requireNonNull(mode, "mode cannot be null");
  }

  /**
   * Generates a collector ID using a randomly generated UUID.
   *
   * @param mode the collection operation mode for this collector
   * @return a new CollectorId with a generated UUID and specified mode
   */
  public static CollectorId random(CollectionMode mode) {
    // Each call draws a new random UUID, so repeated calls give distinct ids with overwhelming
    // likelihood.
    return new CollectorId(UUID.randomUUID().toString(), mode);
  }

  /**
   * Creates a CollectorId from an existing UUID.
   *
   * @param uuid the UUID to use for the identifier
   * @param mode the collection operation mode for this collector
   * @return a new CollectorId with the provided UUID and specified mode
   */
  @SuppressWarnings("unused")
  public static CollectorId fromUuid(UUID uuid, CollectionMode mode) {
    // Uses the UUID's canonical string, so the result equals fromString with that same text and
    // mode.
    return new CollectorId(uuid.toString(), mode);
  }

  /**
   * Creates a CollectorId from an existing string representation.
   * Use this method when you have a pre-existing ID string.
   *
   * @param id the string representation of the collector ID
   * @param mode the collection operation mode for this collector
   * @return a new CollectorId with the provided string and specified mode
   * @see #random(CollectionMode)
   */
  @SuppressWarnings("unused")
  public static CollectorId fromString(String id, CollectionMode mode) {
    // Equality covers both id and mode, so one id under two modes gives two distinct collector
    // ids.
    return new CollectorId(id, mode);
  }
}
