/*
 * Holds an immutable snapshot of one table's partition-interval migration: the old and new
 * intervals, phase, timestamps, optional error text and completed partitions.
 */
package com.garvozo.historian.gateway.types.core.partition

import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit
import java.time.Instant

data class PartitionMigrationRecord @JvmOverloads constructor(
    val dataTable: String,
    val oldInterval: QuestDbTimeUnit,
    val newInterval: QuestDbTimeUnit,
    val phase: PartitionMigrationPhase,
    val startedAt: Instant,
    val updatedAt: Instant,
    val errorMessage: String?,
    val completedPartitions: Set<String> = emptySet(),
)
