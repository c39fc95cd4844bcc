package com.garvozo.historian.gateway.types.core.partition

/**
 * Where a table's partition-interval migration stands. Persisted by name in the journal; a
 * terminal phase means the migration is no longer in flight.
 */
enum class PartitionMigrationPhase(val isTerminal: Boolean) {
    IN_PROGRESS(false),
    COMPLETED(true),
    FAILED(true),
}
