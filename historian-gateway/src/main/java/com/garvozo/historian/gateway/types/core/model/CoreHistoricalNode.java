/*
 * Describes one historical node: an id, the source path, its optional data and column types, a
 * creation time and an optional retirement time that bound when it was active, and optional
 * metadata. The compact constructor turns every null component into a default, so all fields are
 * non-null after construction. Nodes are built directly, through the two factories that share the
 * IMPLICIT id, or through Builder, which holds plain nullable fields, derives the column type from
 * the data type and wraps the fields back into Optionals in build. Sorting uses creation time
 * only, while equality covers all seven components.
 */
package com.garvozo.historian.gateway.types.core.model;

import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.gateway.api.query.HistoricalNode;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDataColumnType;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public record CoreHistoricalNode(
    UUID nodeId,
    QualifiedPath source,
    Optional<DataType> dataType,
    Optional<QuestDataColumnType> columnType,
    Instant createdTime,
    Optional<Instant> retiredTime,
    Optional<MetadataPoint> metadata
) implements Comparable<CoreHistoricalNode>, HistoricalNode {

    /**
     * Shared id of every node from createImplicitNode and createTimestampNode; isImplicit tests
     * for it, so a Builder given this id also yields an implicit node.
     */
    private static final UUID IMPLICIT = new UUID(0, 0);

    public CoreHistoricalNode {
        // Defaults are a random id, an empty QualifiedPath, empty Optionals and the current time
        // for a null createdTime.
        nodeId = Objects.requireNonNullElseGet(nodeId, UUID::randomUUID);
        source = Objects.requireNonNullElseGet(source, QualifiedPath::new);
        dataType = Objects.requireNonNullElseGet(dataType, Optional::empty);
        columnType = Objects.requireNonNullElseGet(columnType, Optional::empty);
        createdTime = Objects.requireNonNullElseGet(createdTime, Instant::now);
        retiredTime = Objects.requireNonNullElseGet(retiredTime, Optional::empty);
        metadata = Objects.requireNonNullElseGet(metadata, Optional::empty);
    }

    public static CoreHistoricalNode createImplicitNode(QualifiedPath path) {
        // A null path becomes an empty QualifiedPath; the node carries no types or metadata and is
        // created now.
        return new CoreHistoricalNode(IMPLICIT,
            Objects.requireNonNullElseGet(path, QualifiedPath::new),
            Optional.empty(),
            Optional.empty(),
            Instant.now(),
            Optional.empty(),
            Optional.empty());
    }

    /**
     * Create a synthetic node that only carries a timestamp.
     * @param timestamp the timestamp to use as createdTime
     * @return synthetic node for time-based queries
     */
    public static CoreHistoricalNode createTimestampNode(Instant timestamp) {
        // A null timestamp is replaced by the current time in the compact constructor.
        return new CoreHistoricalNode(IMPLICIT,
            new QualifiedPath(),
            Optional.empty(),
            Optional.empty(),
            timestamp,
            Optional.empty(),
            Optional.empty());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(CoreHistoricalNode copy) {
        return new Builder(copy);
    }

    public boolean isImplicit() {
        return nodeId.equals(IMPLICIT);
    }

    /**
     * Check if this node was active at the given timestamp.
     *
     * @param timestamp The timestamp to check
     * @return true if the node was active (created before or at timestamp, and not retired at or before timestamp)
     */
    public boolean isActiveAt(Instant timestamp) {
        Objects.requireNonNull(timestamp, "Timestamp cannot be null for isActiveAt check");
        // Node must have been created before or at this timestamp
        boolean afterCreation = !timestamp.isBefore(createdTime);
        // Node must not have been retired at or before this timestamp (if it has been retired)
        boolean beforeRetirement = retiredTime.map(timestamp::isBefore).orElse(true);
        // For example, with creation at 10:00 and retirement at 12:00, the times 10:00 and 11:00
        // give true and 12:00 gives false, because the retirement instant already counts as
        // retired; with no retirement, any time from creation on is active.
        return afterCreation && beforeRetirement;
    }

    /**
     * Check if this node is currently active (not retired).
     *
     * @return true if the node is still active
     */
    public boolean isCurrentlyActive() {
        return retiredTime.isEmpty();
    }

    @Override
    public int compareTo(@NotNull CoreHistoricalNode other) {
        // Two distinct nodes created at the same instant compare as 0 even though equals may
        // return false for them.
        return createdTime.compareTo(other.createdTime);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CoreHistoricalNode that) {
            return Objects.equals(nodeId, that.nodeId) &&
                   Objects.equals(createdTime, that.createdTime) &&
                   Objects.equals(source, that.source) &&
                   Objects.equals(dataType, that.dataType) &&
                   Objects.equals(retiredTime, that.retiredTime) &&
                   Objects.equals(metadata, that.metadata) &&
                   Objects.equals(columnType, that.columnType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven components that equals compares, so the two stay consistent.
        return Objects.hash(nodeId, source, dataType, columnType, createdTime, retiredTime, metadata);
    }

    @Override
    public @NotNull String toString() {
        return "CoreHistoricalNode{" +
            "nodeId=" + nodeId +
            ", source=" + source +
            ", dataType=" + dataType +
            ", createdTime=" + createdTime +
            ", retiredTime=" + retiredTime +
            ", metadata=" + metadata +
            '}';
    }

    public static class Builder {
        private QualifiedPath source;
        private DataType dataType;
        private QuestDataColumnType columnType;
        private Instant createdTime;
        private Instant retiredTime;
        private MetadataPoint metadata;
        private UUID nodeId;

        private Builder() {
        }

        /**
         * Unwraps the copy's Optionals and keeps its nodeId and createdTime, so building without
         * changes gives an equal node.
         */
        private Builder(CoreHistoricalNode copy) {
            this.source = copy.source;
            this.dataType = copy.dataType.orElse(null);
            this.columnType = copy.columnType.orElse(null);
            this.createdTime = copy.createdTime;
            this.retiredTime = copy.retiredTime.orElse(null);
            this.metadata = copy.metadata.orElse(null);
            this.nodeId = copy.nodeId;
        }

        public Builder source(QualifiedPath source) {
            this.source = source;
            return this;
        }

        public Builder dataType(@Nullable DataType dataType) {
            this.dataType = dataType;
            // A null data type leaves any earlier column type in place, such as one taken from a
            // copied node, since columnType has no setter of its own.
            if (dataType != null) {
                this.columnType = QuestDataColumnType.getColumnFromDataTypeClass(dataType.getTypeClass());
            }
            return this;
        }

        public Builder createdTime(Instant createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        public Builder retiredTime(Instant retiredTime) {
            this.retiredTime = retiredTime;
            return this;
        }

        public Builder metadata(@Nullable MetadataPoint metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder nodeId(UUID nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        /**
         * Stamps retirement with the current time; unretire clears it so the built node is
         * currently active again.
         */
        public Builder retire() {
            this.retiredTime = Instant.now();
            return this;
        }

        public Builder unretire() {
            this.retiredTime = null;
            return this;
        }

        public CoreHistoricalNode build() {
            // Unlike the record constructor, build throws when createdTime was never set; a
            // missing nodeId gets a fresh random one and a missing source gets an empty path.
            return new CoreHistoricalNode(
                Objects.requireNonNullElse(nodeId, UUID.randomUUID()),
                Objects.requireNonNullElse(source, new QualifiedPath()),
                Optional.ofNullable(dataType),
                Optional.ofNullable(columnType),
                Objects.requireNonNull(createdTime, "createdTime is required"),
                Optional.ofNullable(retiredTime),
                Optional.ofNullable(metadata)
            );
        }
    }
}
