package com.garvozo.historian.gateway.api.storage.realtime;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Snapshot of collected points together with their collection context.
 *
 */
public record CollectionSnapshot(
    CollectedPoints collectedPoints,
    @Nullable CollectionContext collectionContext
) {
  /**
   * Creates a new collection snapshot with validation.
   *
   * @param collectedPoints the collection of all current points
   * @param collectionContext the context metadata for the collection
   * @throws NullPointerException if collectedPoints is null
   */
  public CollectionSnapshot {
    // Only the points are checked. The context may be null, as its annotation allows.
    Objects.requireNonNull(collectedPoints, "collectedPoints must not be null");
  }

  /**
   * Creates a snapshot with the provided points and context.
   *
   * @param collectedPoints collection of all current points
   * @param collectionContext context metadata for the collection
   * @return new collection snapshot
   */
  public static CollectionSnapshot of(
      CollectedPoints collectedPoints,
      CollectionContext collectionContext
  ) {
    // The context is passed on unchanged, so null is accepted here. CollectionContext.empty()
    // gives a non-null context with no properties.
    return new CollectionSnapshot(collectedPoints, collectionContext);
  }
}
