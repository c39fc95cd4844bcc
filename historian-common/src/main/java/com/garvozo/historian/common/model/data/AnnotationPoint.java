package com.garvozo.historian.common.model.data;

import com.garvozo.ignition.common.QualifiedPath;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A type of temporal point which represents human-created annotations, tied to a specific source and time.
 *
 * <p>These are modeled after events. If {@link #endTime()} is empty, the annotation is considered "open-ended"
 * or a "point-in-time" event. If {@link #endTime()} contains a value, the annotation is considered to represent
 * a range of time.
 *
 * @param identifier the unique identifier for this annotation
 * @param source the source this annotation is tied to
 * @param value the data associated with this annotation
 * @param startTime the time the annotation takes effect, or the point in time the annotation represents. Must not be null.
 * @param endTime the optional time for the end of a range of time this annotation represents. This point is optional, and may be empty.
 *                Must not be before {@code startTime}.
 * @param lastUpdated the last time this annotation was updated. May be empty.
 */
public record AnnotationPoint(
    UUID identifier,

    QualifiedPath source,

    Annotation value,

    Instant startTime,

    Optional<Instant> endTime,

    Optional<Instant> lastUpdated
) implements ComplexPoint<Annotation> {

    /**
     * The identifier, value, source and startTime are required. The order matters: startTime is
     * checked before the endTime comparison below uses it.
     */
    public AnnotationPoint {
        Objects.requireNonNull(identifier, "identifier must not be null");
        Objects.requireNonNull(value, "value must not be null");
        Objects.requireNonNull(source, "source cannot be null");
        Objects.requireNonNull(startTime, "startTime cannot be null");

        // A null Optional is treated the same as no end time.
        endTime = Objects.requireNonNullElse(endTime, Optional.empty());
        endTime.ifPresent(end -> {
            // The comparison is strict, so an endTime equal to startTime is accepted as a
            // zero-length range.
            if (end.isBefore(startTime)) {
                throw new IllegalArgumentException("endTime must not be before startTime");
            }
        });
    }

    /**
     * Creates a new builder for constructing {@link AnnotationPoint} instances.
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a copy with a different source, or returns this instance if the source is unchanged.
     *
     * @param newSource the new source
     * @return a copy with the new source
     */
    public AnnotationPoint withSource(QualifiedPath newSource) {
        // An equal source, compared with equals, returns this same instance rather than a copy.
        if (this.source.equals(newSource)) {
            return this;
        }
        return new AnnotationPoint(identifier, newSource, value, startTime, endTime, lastUpdated);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns the start time for this annotation point.
     */
    @Override
    public Instant timestamp() {
        // The effective timestamp is startTime, so anything keyed on timestamp() ignores endTime
        // and lastUpdated.
        return startTime;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns {@link StandardComplexPointType#ANNOTATION}.
     */
    @Override
    public StandardComplexPointType type() {
        return StandardComplexPointType.ANNOTATION;
    }

    /**
     * Specialized builder for creating instances of {@link AnnotationPoint}.
     */
    public static class Builder {
        /**
         * All fields start unset. build() hands them to Annotation and AnnotationPoint, which
         * reject a null annotationType, source or startTime.
         */
        private String notes;
        private String annotationType;
        private String author;

        private Instant startTime;
        private Instant endTime;
        private Instant lastUpdated;

        private QualifiedPath source;
        private UUID identifier;

        /** Sets the notes for the annotation. */
        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        /** Sets the type for the annotation. */
        public Builder annotationType(String annotationType) {
            this.annotationType = annotationType;
            return this;
        }

        /** Sets the author of the annotation. */
        public Builder author(String author) {
            this.author = author;
            return this;
        }

        /** Sets the start time for the annotation. */
        public Builder startTime(Instant startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Sets the end time for the annotation. If unset or `null`, the annotation represents a singular point in time,
         * or it's an open-ranged annotation.
         * */
        public Builder endTime(@Nullable Instant endTime) {
            this.endTime = endTime;
            return this;
        }

        /** Sets the source of this annotation. */
        public Builder source(QualifiedPath source) {
            this.source = source;
            return this;
        }

        /** Sets the unique identifier for this annotation. */
        public Builder identifier(UUID identifier) {
            this.identifier = identifier;
            return this;
        }

        /** Sets the unique identifier for this annotation. String-friendly overload. */
        public Builder identifier(String identifier) {
            // UUID.fromString throws IllegalArgumentException for a malformed string, and a null
            // string fails as well.
            this.identifier = UUID.fromString(identifier);
            return this;
        }

        /**
         * The optional time to set for `lastUpdated`. If this isn't set, lastUpdated is never set. Setting it to `null`
         * has the same effect.
         */
        public Builder lastUpdated(@Nullable Instant lastUpdated) {
            this.lastUpdated = lastUpdated;
            return this;
        }

        /** Builds the annotation from the provided parameters, generating a random identifier if none was set. */
        public AnnotationPoint build() {
            // The Annotation is built first, so a missing annotationType fails before any
            // identifier is generated.
            Annotation annotation = new Annotation(notes, annotationType, author);
            // The generated identifier is stored back in the builder, so later build() calls on
            // the same builder reuse it instead of drawing a new one. UUID.randomUUID() runs even
            // when an identifier was already set.
            identifier = Objects.requireNonNullElse(identifier, UUID.randomUUID());
            // A null endTime or lastUpdated becomes an empty Optional.
            return new AnnotationPoint(identifier, source, annotation, startTime, Optional.ofNullable(endTime), Optional.ofNullable(lastUpdated));
        }
    }
}
