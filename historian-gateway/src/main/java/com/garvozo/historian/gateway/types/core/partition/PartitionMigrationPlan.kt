package com.garvozo.historian.gateway.types.core.partition

/**
 * One table's part of a partition-interval migration pass: the table whose partitions are copied.
 */
data class PartitionMigrationPlan(val sourceTableName: String)
