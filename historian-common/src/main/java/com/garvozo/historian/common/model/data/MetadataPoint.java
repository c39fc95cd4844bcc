package com.garvozo.historian.common.model.data;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.time.Instant;
import java.util.Objects;

/**
 * <p>
 * A {@link ComplexPoint} that represents a point-in-time metadata point, which stores data in a {@link PropertySet}.
 * The "values" of the metadata may be any structured data supported by the {@link PropertySet}.
 * </p>
 *
 * <p>
 * A missing value defaults to {@link PropertySet#EMPTY}, a missing quality to {@link QualityCode#Good} and a
 * missing timestamp to {@link Instant#now()}. The source is required.
 * </p>
 *
 * <h3 id="Equality & Hashing">Equality & Hashing</h3>
 * {@link MetadataPoint}s are equal if their {@link #value()}, {@link #timestamp()}, {@link #quality()}, and {@link #source()}
 * are all equal.  Hash code is calculated as a function of each of these fields as well.
 */
public record MetadataPoint(PropertySet value, QualityCode quality, Instant timestamp, QualifiedPath source) implements ComplexPoint<PropertySet> {

    /**
     * Source is the only required component; the other three fall back to defaults here. The
     * canonical constructor, the Builder and the factories all pass through this, so a
     * MetadataPoint never holds a null.
     */
    public MetadataPoint {
        Objects.requireNonNull(source, "source cannot be null");
        value = Objects.requireNonNullElse(value, PropertySet.EMPTY);
        quality = Objects.requireNonNullElse(quality, QualityCode.Good);
        // The default timestamp is read when the point is constructed. Two points built from the
        // same null inputs usually differ in timestamp and then are not equal.
        timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);
    }

    /**
     * Passes explicit defaults on to the compact constructor. A null value there still becomes
     * PropertySet.EMPTY, and a null source throws NullPointerException.
     */
    private MetadataPoint(PropertySet value, QualifiedPath source) {
        this(value, QualityCode.Good, Instant.now(), source);
    }

    /**
     * Create a new {@link MetadataPoint} from the passed {@link PropertySet}, with a {@link QualityCode#Good}
     * quality {@link QualityCode} and a {@link #timestamp()} of {@link Instant#now()}.
     *
     * @param value the {@link PropertySet} containing the Metadata value for this point.
     * @param source the {@link QualifiedPath} of the source reference for this point.
     * @return the created {@link MetadataPoint}.
     */
    public static MetadataPoint from(PropertySet value, QualifiedPath source) {
        return new MetadataPoint(value, source);
    }

    /**
     * Create a new, empty {@link MetadataPoint}.
     *
     * @param source the {@link QualifiedPath source reference} of the {@link MetadataPoint}.
     * @return the created {@link MetadataPoint}.
     */
    public static MetadataPoint empty(QualifiedPath source) {
        return new MetadataPoint(PropertySet.EMPTY, source);
    }

    @Override
    public StandardComplexPointType type() {
        return StandardComplexPointType.METADATA;
    }

    /**
     * Compares the same four components that hashCode() hashes, keeping the two consistent. The
     * instanceof pattern also returns false for null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MetadataPoint that) {
            return Objects.equals(value, that.value)
                   && Objects.equals(timestamp, that.timestamp)
                   && Objects.equals(quality, that.quality)
                   && Objects.equals(source, that.source);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, quality, timestamp, source);
    }

    /**
     * Creates a new {@link MetadataPoint} with the same value, quality, and timestamp as this point, but with the
     * passed {@link QualifiedPath source reference}.
     *
     * @param source the {@link QualifiedPath} to use for the new {@link MetadataPoint}
     * @return The new or existing {@link MetadataPoint}
     */
    public MetadataPoint withSource(QualifiedPath source) {
        // Returns this when the path is unchanged, so no new instance is made. this.source is
        // never null, so a null argument compares unequal and then throws NullPointerException in
        // the constructor.
        return this.source.equals(source) ? this : new MetadataPoint(this.value, this.quality, this.timestamp, source);
    }

    /**
     * Instantiate a new, empty {@link Builder}.
     *
     * @return the new, empty {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Instantiate a new {@link Builder} preloaded with the values from the passed {@link MetadataPoint}.
     *
     * @param metadataPoint a {@link MetadataPoint} to use to pre-populate the {@link Builder}
     * @return the new, populated {@link Builder}
     */
    public static Builder builder(MetadataPoint metadataPoint) {
        return new Builder(metadataPoint);
    }

    /**
     * Setters return the builder for chaining, so their results are often discarded.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static class Builder {
        private PropertySet value;
        private QualityCode quality;
        private Instant timestamp;
        private QualifiedPath source;

        private Builder() {
        }

        /**
         * Properties are copied one by one into a fresh BasicPropertySet created by addValue.
         * Later builder calls change that new set and not the PropertySet of the given point. If
         * the given point's value is empty, value stays null and build() turns it into
         * PropertySet.EMPTY.
         */
        private Builder(MetadataPoint metadataPoint) {
            this.quality = metadataPoint.quality;
            this.timestamp = metadataPoint.timestamp;
            this.source = metadataPoint.source;

            metadataPoint.value.forEach(this::addValue);
        }

        /**
         * Add a {@link PropertyValue} to the value of this {@link Builder}.
         * If there is already a value set, the passed {@link PropertyValue} will be added to or merged with it.
         *
         * @param value the {@link PropertyValue} to add
         * @return this {@link Builder}
         */
        public Builder addValue(PropertyValue value) {
            // Created lazily, so a builder that never receives a value builds with
            // PropertySet.EMPTY.
            if (this.value == null) {
                this.value = new BasicPropertySet();
            }

            this.value.set(value);

            return this;
        }

        /**
         * Add all {@link PropertyValue}s of the given {@link PropertySet} to the value of this {@link Builder},
         * merging them with any values already set.
         *
         * @param values the {@link PropertySet} to add
         * @return this {@link Builder}
         */
        public Builder values(PropertySet values) {
            // Same lazy creation as addValue. An empty values set still replaces null with an
            // empty BasicPropertySet.
            if (this.value == null) {
                this.value = new BasicPropertySet();
            }

            values.forEach(this.value::set);

            return this;
        }

        /**
         * Set or replace the {@link #quality} for the underlying {@link MetadataPoint}.
         *
         * @param quality a {@link QualityCode} for the underlying {@link MetadataPoint}
         * @return this {@link Builder}
         */
        public Builder quality(QualityCode quality) {
            this.quality = quality;
            return this;
        }

        /**
         * Set or replace the {@link #timestamp} for the underlying {@link MetadataPoint}.
         *
         * @param timestamp the {@link Instant} to set as the {@link #timestamp} of the underlying {@link MetadataPoint} point
         * @return this {@link Builder}
         */
        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Set or replace the {@link #source} reference for the underlying {@link MetadataPoint}.
         *
         * @param source the {@link QualifiedPath source reference} for the underlying {@link MetadataPoint}
         * @return this {@link Builder}
         */
        public Builder source(QualifiedPath source) {
            this.source = source;
            return this;
        }

        /**
         * Build an immutable {@link MetadataPoint} using the provided values and defaults.
         *
         * @return the immutable {@link MetadataPoint}
         */
        public MetadataPoint build() {
            // Defaults are applied here by the compact constructor. A missing timestamp becomes
            // the time of build(), not the time the builder was created, and a missing source
            // throws NullPointerException.
            return new MetadataPoint(this.value, this.quality, this.timestamp, this.source);
        }
    }
}
