package com.garvozo.historian.gateway.api.storage.realtime;

/**
 * A mode is part of every CollectorId and is required there.
 */
public enum CollectionMode {
  /**
   * The collection process streams data to the collection node as records are read from a device.
   */
  STREAMING,
  /**
   * The collection process collects records from a device and then flushes them to the collection
   * node en-masse after the read phase has completed.
   */
  MANUAL
}
