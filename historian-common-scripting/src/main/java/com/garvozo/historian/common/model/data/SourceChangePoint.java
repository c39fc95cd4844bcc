package com.garvozo.historian.common.model.data;

import com.garvozo.ignition.common.QualifiedPath;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * SourceChangePoint describes the point in time that a source path changed.
 *
 * <PRE>
 * Source changes include:
 *
 * <UL>
 *   <LI> source path deletion (retirement)
 *   <LI> source path renames (update)
 * </UL>
 * </PRE>
 *
 * @param value     the SourceMapKey associated with the change point - non-null
 * @param timestamp the timestamp of the change point, or the current time when {@code null}
 */
public record SourceChangePoint(SourceMapKey value, Instant timestamp) implements ChangePoint<SourceChangePoint.SourceMapKey> {

    public SourceChangePoint {
        // Every accessor below reads through value, so rejecting null here keeps them from failing
        // later. SourceMapKey itself checks nothing, so oldSource can still be null when the key
        // is built directly.
        Objects.requireNonNull(value, "value must not be null");
        // A null timestamp is replaced here with the time of construction, so timestamp() never
        // returns null. The factory methods reject a null timestamp first, so only direct
        // constructor calls get this default.
        timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);
    }

    /**
     * {@inheritDoc}
     *
     * @return the old source path for this change point.
     */
    @Override
    public QualifiedPath source() {
        // For a rename, the change point reports the path as it was before the change.
        return value.oldSource();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@link StandardChangePointType#SOURCE_CHANGE}
     */
    @Override
    public StandardChangePointType type() {
        return StandardChangePointType.SOURCE_CHANGE;
    }

    /**
     * Returns the old source path for this change point.
     *
     * @return the old source path for this change point.
     */
    public QualifiedPath oldSource() {
        return value.oldSource();
    }

    /**
     * Returns the new source path for this change point, which will be null when the corresponding
     * source path was retired (deleted).
     *
     * @return the new source path, or null when the corresponding source path was retired (deleted).
     */
    public QualifiedPath newSource() {
        return value.newSource();
    }

    /**
     * The corresponding source path for this change point was retired (deleted).
     *
     * @return {@code true} when the corresponding source path for this change point was retired (deleted).
     */
    public boolean isRetirement() {
        // A null newSource is the only marker of retirement. Any key built with a null newSource
        // counts as one, whichever path created it.
        return value.newSource() == null;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code true} when the corresponding source path for this change point was retired (deleted).
     */
    @Override
    public boolean isDeletion() {
        return isRetirement();
    }

    /**
     * Creates a retirement source change point at the current time.
     *
     * @param oldSource the qualified path of the retired source - non-null
     * @return a new retirement change point - non-null
     */
    public static SourceChangePoint retirement(QualifiedPath oldSource) {
        return retirement(oldSource, Instant.now());
    }

    /**
     * Creates a retirement source change point.
     *
     * @param oldSource the qualified path of the retired source - non-null
     * @param timestamp the timestamp of the retirement event - non-null
     * @return a new retirement change point - non-null
     */
    public static SourceChangePoint retirement(QualifiedPath oldSource, Instant timestamp) {
        Objects.requireNonNull(oldSource, "oldSource must not be null");
        // This check is needed because the constructor would otherwise silently swap a null
        // timestamp for the current time instead of rejecting it.
        Objects.requireNonNull(timestamp, "timestamp must not be null");
        // The null newSource is what makes this a retirement.
        return new SourceChangePoint(new SourceMapKey(oldSource, null), timestamp);
    }

    /**
     * Creates a change point for an updated source map.
     *
     * @param oldSource the old qualified path - non-null
     * @param newSource the new qualified path - non-null
     * @return a new source change point for the updated source map.
     */
    public static SourceChangePoint update(QualifiedPath oldSource, QualifiedPath newSource) {
        return update(oldSource, newSource, Instant.now());
    }

    /**
     * Creates a change point for an updated source map.
     *
     * @param oldSource the old qualified path - non-null
     * @param newSource the new qualified path - non-null
     * @param timestamp the timestamp of the update event - non-null
     * @return a new source change point for the updated source map.
     */
    public static SourceChangePoint update(QualifiedPath oldSource, QualifiedPath newSource, Instant timestamp) {
        Objects.requireNonNull(oldSource, "oldSource must not be null");
        // A null newSource would make this change point indistinguishable from a retirement,
        // because isRetirement() tests only for null.
        Objects.requireNonNull(newSource, "newSource must not be null");
        Objects.requireNonNull(timestamp, "timestamp must not be null");
        return new SourceChangePoint(new SourceMapKey(oldSource, newSource), timestamp);
    }

    /**
     * SourceMapKey captures the source path change between the old and new sources.
     *
     * <p>The newSource value of {@code null} indicates the retirement (deletion) of the referenced
     * oldSource.</p>
     *
     * @param oldSource the source path that has been renamed - non-null
     * @param newSource the new source path, or {@code null} when the oldSource was retired (deleted)
     */
    public record SourceMapKey(QualifiedPath oldSource, @Nullable QualifiedPath newSource) {}
}
