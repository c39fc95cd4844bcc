package com.garvozo.historian.common.model.data;

import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Default implementation of {@link AggregatedPoint}.
 *
 * <p>This implementation represents a single, immutable aggregated data point.
 *
 * <p>Aggregated points are distinguished from regular DataPoints primarily by the inclusion of
 * aggregation metadata that identifies the operation that produced the result.
 *
 * @param value the aggregated value. May be null.
 * @param quality the quality of the aggregated value.
 * @param timestamp the effective timestamp for the aggregated value.
 * @param source the historical tag path identifying the source tag.
 * @param aggregationType the type of aggregation used to compute the value.
 * @param snapshotTimestamp the optional snapshot timestamp.
 * @param <V> the data type of the aggregated value.
 * @param <A> the specialized {@link AggregationType} associated with this point.
 */
public record AggregatedDataPoint<V, A extends AggregationType>(
    V value,
    QualityCode quality,
    Instant timestamp,
    QualifiedPath source,
    A aggregationType,
    Optional<Instant> snapshotTimestamp
) implements AggregatedPoint<V, A> {

    /**
     * Compact constructor with validation and default values.
     *
     * <p>Ensures that source and aggregationType are not null, and provides defaults for
     * quality and timestamp if they are not specified.
     */
    public AggregatedDataPoint {
        // The source and the aggregation type are the only required parts. The value may stay
        // null, and snapshotTimestamp is stored as it is passed in.
        Objects.requireNonNull(source, "source must not be null");
        Objects.requireNonNull(aggregationType, "aggregationType must not be null");

        // Handle default values
        quality = Objects.requireNonNullElse(quality, QualityCode.Good);
        // A missing timestamp becomes the time of construction, so a point built without one
        // carries the moment it was created, not a time taken from the source data.
        timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);
    }

    /**
     * Creates a builder for a type-safe {@code AggregatedDataPoint<V, A>}.
     *
     * @param source the source tag reference
     * @param aggregationType the specialized aggregation type
     * @return a new builder instance
     */
    public static <V, A extends AggregationType> Builder<V, A> builder(QualifiedPath source, A aggregationType) {
        // The builder checks source and aggregationType when it is created, so a null fails here
        // rather than at build(). The record checks them again.
        return new Builder<>(source, aggregationType);
    }

    /**
     * Creates an aggregated point from a regular data point and an aggregation type.
     *
     * @param <V> the data type
     * @param <A> the specialized aggregation type
     * @param dataPoint regular data point
     * @param aggregationType the aggregation type to apply
     * @return a new aggregated data point
     */
    public static <V, A extends AggregationType> AggregatedDataPoint<V, A> from(DataPoint<V> dataPoint, A aggregationType) {
        // Value, quality, effective timestamp, source and snapshot timestamp are copied unchanged;
        // only the aggregation type is added. A null quality or timestamp would be defaulted again
        // by the compact constructor.
        return new AggregatedDataPoint<>(
            dataPoint.value(),
            dataPoint.quality(),
            dataPoint.timestamp(),
            dataPoint.source(),
            aggregationType,
            dataPoint.snapshotTimestamp()
        );
    }

    /**
     * The snapshotTime must not be null: Optional.of throws NullPointerException for it. Every
     * other component, including the effective timestamp, is kept.
     */
    @Override
    public AggregatedDataPoint<V, A> withSnapshot(Instant snapshotTime) {
        return new AggregatedDataPoint<>(value, quality, timestamp, source, aggregationType, Optional.of(snapshotTime));
    }

    /**
     * Builder for type-safe AggregatedDataPoint instances.
     *
     * <p>This builder handles type safety by requiring a specialized {@link AggregationType}
     * via the builder factory method.
     *
     * @param <V> the data type of the aggregated value
     * @param <A> the specialized aggregation type
     */
    public static final class Builder<V, A extends AggregationType> {
        private final QualifiedPath source;
        private final A aggregationType;
        private V value;
        private QualityCode quality;
        private Instant timestamp;
        /**
         * Held as a plain nullable Instant; build() wraps it with Optional.ofNullable, so leaving
         * it unset yields an empty Optional.
         */
        private Instant snapshotTimestamp;

        private Builder(QualifiedPath source, A aggregationType) {
            this.source = Objects.requireNonNull(source, "source must not be null");
            this.aggregationType = Objects.requireNonNull(aggregationType, "aggregationType must not be null");
        }

        public Builder<V, A> value(V value) {
            this.value = value;
            return this;
        }

        public Builder<V, A> quality(QualityCode quality) {
            this.quality = quality;
            return this;
        }

        public Builder<V, A> timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder<V, A> snapshotTimestamp(Instant snapshotTimestamp) {
            this.snapshotTimestamp = snapshotTimestamp;
            return this;
        }

        /**
         * An unset quality or timestamp reaches the record as null and is defaulted there, to Good
         * and to the time build() runs.
         */
        public AggregatedDataPoint<V, A> build() {
            return new AggregatedDataPoint<>(
                value, quality, timestamp, source, aggregationType, Optional.ofNullable(snapshotTimestamp)
            );
        }
    }
}
