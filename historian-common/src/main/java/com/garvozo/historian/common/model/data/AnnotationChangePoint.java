package com.garvozo.historian.common.model.data;

import com.garvozo.ignition.common.QualifiedPath;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A change point describing a modification or deletion of an annotation.
 *
 * <p>When value is null, the annotation was deleted. Otherwise, it was created or updated.
 *
 * @param identifier unique identifier for the annotation
 * @param source the source identifying the annotation series
 * @param timestamp when the change occurred
 * @param value the annotation recorded at this point, or null if it was deleted
 */
public record AnnotationChangePoint(
    UUID identifier,
    QualifiedPath source,
    Instant timestamp,
    @Nullable AnnotationPoint value
) implements ChangePoint<AnnotationPoint> {

    /**
     * The identifier and source are required. A null timestamp becomes the time of construction.
     */
    public AnnotationChangePoint {
        Objects.requireNonNull(identifier, "identifier must not be null");
        Objects.requireNonNull(source, "source must not be null");
        timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);

        // A change and the annotation it carries must share an identifier. For example,
        // update(id1, ..., point with id2) throws IllegalArgumentException. A deletion has a null
        // value and skips this check.
        if (value != null && !identifier.equals(value.identifier()))
            throw new IllegalArgumentException("Change identifier must match the value's identifier");
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns {@link StandardChangePointType#ANNOTATION_CHANGE}.
     */
    @Override
    public StandardChangePointType type() {
        return StandardChangePointType.ANNOTATION_CHANGE;
    }

    /**
     * Creates a copy with a different source. If the value is present, its source is
     * also updated to match.
     */
    public AnnotationChangePoint withSource(QualifiedPath newSource) {
        // The carried annotation is moved to the new source too, so the copy's value and change
        // always agree on source. The identifier and timestamp are kept.
        return new AnnotationChangePoint(
            identifier,
            newSource,
            timestamp,
            value == null ? null : value.withSource(newSource)
        );
    }

    /**
     * For symmetry with change points containing point values, this convenience
     * method returns the `value` of the change point.
     */
    public @Nullable AnnotationPoint updatedAnnotationPoint() {
        return value;
    }

    /**
     * Creates an update change point with the specified annotation.
     */
    public static AnnotationChangePoint update(UUID identifier, QualifiedPath source, Instant timestamp, AnnotationPoint newValue) {
        return new AnnotationChangePoint(identifier, source, timestamp, newValue);
    }

    /**
     * Creates a deletion change point.
     */
    public static AnnotationChangePoint delete(UUID identifier, QualifiedPath source, Instant timestamp) {
        // The null value is what makes isDeletion() return true for this point.
        return new AnnotationChangePoint(identifier, source, timestamp, null);
    }
}
