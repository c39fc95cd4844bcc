/*
 * Immutable record describing one historical node: its id, source path, optional data type and
 * interpolation mode, creation time, optional retirement time and metadata. The compact
 * constructor replaces any null component with a default, so nodes made directly or through
 * Builder never hold null fields. Builder takes plain nullable values and wraps them in Optionals
 * only at build time. A shared IMPLICIT id marks nodes from createImplicitNode, and the
 * getEffective methods supply defaults when the type or interpolation mode is unset.
 */
package com.garvozo.historian.gateway.types.internal.model;

import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.gateway.api.query.HistoricalNode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Concrete implementation of a {@link HistoricalNode}.
 */
public record InternalHistoricalNode(
        UUID nodeId,
        QualifiedPath source,

        Optional<DataType> dataType,
        Optional<InterpolationMode> interpolationMode,

        Instant createdTime,
        Optional<Instant> retiredTime,
        Optional<MetadataPoint> metadata
) implements HistoricalNode {

    /**
     * Fixed id shared by every node from createImplicitNode; isImplicit tests for it.
     */
    private static final UUID IMPLICIT = new UUID(0, 0);

    /**
     * Null defaults are a fresh random id, an empty QualifiedPath, empty Optionals and the current
     * time, so two nodes built with a null id are never equal.
     */
    public InternalHistoricalNode {
        nodeId = Objects.requireNonNullElseGet(nodeId, UUID::randomUUID);
        source = Objects.requireNonNullElseGet(source, QualifiedPath::new);

        dataType = Objects.requireNonNullElseGet(dataType, Optional::empty);
        interpolationMode = Objects.requireNonNullElseGet(interpolationMode, Optional::empty);

        createdTime = Objects.requireNonNullElseGet(createdTime, Instant::now);

        retiredTime = Objects.requireNonNullElseGet(retiredTime, Optional::empty);
        metadata = Objects.requireNonNullElseGet(metadata, Optional::empty);
    }

    /**
     * A null path becomes an empty QualifiedPath. Equality also compares createdTime, which is set
     * to the moment of this call.
     */
    public static InternalHistoricalNode createImplicitNode(QualifiedPath path) {
        return new InternalHistoricalNode(
                IMPLICIT,
                Objects.requireNonNullElseGet(path, QualifiedPath::new),
                Optional.empty(),
                Optional.empty(),
                Instant.now(),
                Optional.empty(),
                Optional.empty()
        );
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The builder starts with every value of copy, so calling build() without changes yields an
     * equal node with the same id.
     */
    public static Builder newBuilder(InternalHistoricalNode copy) {
        return new Builder(copy);
    }

    public DataType getEffectiveDataType() {
        // Nodes without a data type are treated as Float8.
        return dataType.orElse(DataType.Float8);
    }

    public InterpolationMode getEffectiveInterpolationMode() {
        // An unset mode defaults to Auto, and getConcreteMode resolves it against the class of the
        // effective data type, so the result depends on both settings.
        return interpolationMode.orElse(InterpolationMode.Auto).getConcreteMode(getEffectiveDataType().getTypeClass());
    }

    public boolean isRetired() {
        // Any retirement time makes the node count as retired, whatever instant it holds.
        return retiredTime.isPresent();
    }

    public boolean isImplicit() {
        return nodeId.equals(IMPLICIT);
    }


    /**
     * All seven components are compared, so nodes with the same id but different times or metadata
     * are unequal; hashCode uses the same components.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof InternalHistoricalNode that) {
            return Objects.equals(nodeId, that.nodeId)
                    && Objects.equals(source, that.source)
                    && Objects.equals(dataType, that.dataType)
                    && Objects.equals(interpolationMode, that.interpolationMode)
                    && Objects.equals(createdTime, that.createdTime)
                    && Objects.equals(retiredTime, that.retiredTime)
                    && Objects.equals(metadata, that.metadata);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, source, dataType, interpolationMode, createdTime, retiredTime, metadata);
    }

    @Override
    public @NotNull String toString() {
        return "InternalHistoricalNode" +
                "{nodeId=" + nodeId +
                ", source=" + source +
                ", dataType=" + dataType +
                ", interpolationMode=" + interpolationMode +
                ", createdTime=" + createdTime +
                ", retiredTime=" + retiredTime +
                ", metadata=" + metadata + "}";
    }

    /**
     * A mutable helper whose fields stay nullable and become Optionals only in build().
     */
    public static class Builder {
        private UUID nodeId;
        private QualifiedPath source;
        private DataType dataType;
        private InterpolationMode interpolationMode;
        private Instant createdTime;
        private Instant retiredTime;
        private MetadataPoint metadata;

        private Builder() {
        }

        /**
         * Unwraps the copy's Optionals into nullable fields, so passing null to a setter clears
         * that value.
         */
        private Builder(InternalHistoricalNode copy) {
            this.nodeId = copy.nodeId;
            this.source = copy.source;
            this.dataType = copy.dataType.orElse(null);
            this.interpolationMode = copy.interpolationMode.orElse(null);
            this.createdTime = copy.createdTime;
            this.retiredTime = copy.retiredTime.orElse(null);
            this.metadata = copy.metadata.orElse(null);
        }

        public Builder nodeId(UUID nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder source(QualifiedPath source) {
            this.source = source;
            return this;
        }

        public Builder dataType(@Nullable DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder interpolationMode(@Nullable InterpolationMode interpolationMode) {
            this.interpolationMode = interpolationMode;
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

        /**
         * An unset id, source or created time gets the same default as in the constructor, so a
         * builder reused without an id gives each built node its own random id.
         */
        public InternalHistoricalNode build() {
            return new InternalHistoricalNode(
                    Objects.requireNonNullElseGet(nodeId, UUID::randomUUID),
                    Objects.requireNonNullElseGet(source, QualifiedPath::new),
                    Optional.ofNullable(dataType),
                    Optional.ofNullable(interpolationMode),
                    Objects.requireNonNullElseGet(createdTime, Instant::now),
                    Optional.ofNullable(retiredTime),
                    Optional.ofNullable(metadata)
            );
        }
    }
}
