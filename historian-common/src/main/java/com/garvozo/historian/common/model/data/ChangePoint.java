package com.garvozo.historian.common.model.data;

import org.jspecify.annotations.Nullable;

/**
 * A type of temporal point which represents a change to some other type of temporal point
 * (and isn't immediately something like an {@link AnnotationPoint}). These might represent commands
 * to do things (like delete a particular point from a source), but that isn't its sole intended use.
 *
 * <p>Though not required, {@link ChangePoint}s are intended to be marker classes for only specific auditing actions
 * and relevant metadata. You shouldn't be able to derive any data on what's actually been changed simply by ChangePoints,
 * and should instead use other [temporal] points for actual data.
 *
 * @param <V> the type of value wrapped by this temporal point. A null value marks a deletion.
 */
public sealed interface ChangePoint<V> extends TemporalPoint<V, ChangePointType> permits AnnotationChangePoint, SourceChangePoint {
    /**
     * The value for this change point. If this is null, interpret that as a "deletion" change command.
     */
    @Override
    @Nullable V value();

    /**
     * {@inheritDoc}
     *
     * <p>The ChangePoint type identifier is {@link StandardChangePointType#GENERIC}.
     */
    @Override
    default ChangePointType type() {
        // Implementations override this; AnnotationChangePoint returns ANNOTATION_CHANGE.
        return StandardChangePointType.GENERIC;
    }

    /**
     * Returns true if this change point represents a deletion, i.e., when the value is null.
     */
    default boolean isDeletion() {
        // A deletion is signalled only by a null value. Any non-null value, even an empty one,
        // counts as a create or update.
        return value() == null;
    }
}
