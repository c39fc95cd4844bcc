package com.garvozo.historian.gateway.types.core.tables.types;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

/**
 * Information about a single partition.
 *
 * @param partitionIndex partition ID
 * @param table          parent table name
 * @param name           partition name
 * @param minTimestamp   first row timestamp
 * @param maxTimestamp   last row timestamp
 * @param numRows        number of rows in partition
 * @param diskSizeMb     size of the partition on disk, in megabytes
 * @param active         whether the partition is active
 * @param attached       whether partition is attached to the table
 */
public record PartitionInfo(
    Integer partitionIndex,
    String table,
    String name,
    Instant minTimestamp,
    Instant maxTimestamp,
    long numRows,
    long diskSizeMb,
    boolean active,
    boolean attached
) implements Comparable<PartitionInfo> {

    /**
     * Orders partitions by partitionIndex only, so two partitions with the same index compare as 0
     * even when other fields differ. A null partitionIndex on either side throws
     * NullPointerException on unboxing.
     */
    @Override
    public int compareTo(@NotNull PartitionInfo other) {
        return Integer.compare(partitionIndex, other.partitionIndex);
    }

    public boolean isDetached() {
        return !attached;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields left unset keep their Java defaults (null, 0, false). build() passes them through
     * without any validation or range check.
     */
    public static class Builder {
        private Integer partitionIndex;
        private String table;
        private String name;
        private Instant minTimestamp;
        private Instant maxTimestamp;
        private long numRows;
        private long diskSizeMb;
        private boolean active;
        private boolean attached;

        public Builder partitionIndex(Integer partitionIndex) {
            this.partitionIndex = partitionIndex;
            return this;
        }

        public Builder table(String table) {
            this.table = table;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder minTimestamp(Instant minTimestamp) {
            this.minTimestamp = minTimestamp;
            return this;
        }

        public Builder maxTimestamp(Instant maxTimestamp) {
            this.maxTimestamp = maxTimestamp;
            return this;
        }

        public Builder numRows(long numRows) {
            this.numRows = numRows;
            return this;
        }

        public Builder diskSizeMb(long diskSizeMb) {
            this.diskSizeMb = diskSizeMb;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder attached(boolean attached) {
            this.attached = attached;
            return this;
        }

        public PartitionInfo build() {
            return new PartitionInfo(
                partitionIndex,
                table,
                name,
                minTimestamp,
                maxTimestamp,
                numRows,
                diskSizeMb,
                active,
                attached
            );
        }
    }


}
