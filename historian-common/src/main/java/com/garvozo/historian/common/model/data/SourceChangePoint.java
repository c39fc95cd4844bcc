package com.garvozo.historian.common.model.data;

import com.garvozo.ignition.common.QualifiedPath;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * <p>
 * A {@link ChangePoint} that dictates changes to the source tag mapping used for a temporal dataset.
 * {@link SourceChangePoint}s can indicate one of 2 functions:
 * <ol>
 *     <li>The data for this stream was originally sourced by one tag and has since changed to a different tag.
 *     <br>The <code>newSource</code> will be the new tag, the <code>oldSource</code> will be the tag that matches earlier data.
 *     </li>
 *     <li>The data for this stream was originally sourced by one tag, but is no longer being written
 *     <br>The <code>newSource</code> will be <code>null</code>, indicating that the tag is retired.
 *     </li>
 * </ol>
 *
 * <h3 id="Equality & Hashing">Equality & Hashing</h3>
 * {@link SourceChangePoint}s are equal if their {@link #value()}, and {@link #timestamp()}
 * are equal. Hash code is calculated as a function of each of these fields as well.
 *
 * @see ChangePoint
 * @see ChangePointType
 */
public record SourceChangePoint(SourceChangePoint.SourceMapKey value, Instant timestamp) implements ChangePoint<SourceChangePoint.SourceMapKey> {
    /**
     * The key is required, and a null timestamp becomes the current time. The static factories
     * instead reject a null timestamp.
     */
    public SourceChangePoint {
        Objects.requireNonNull(value, "value must not be null");
        timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);
    }

    @Override
    public QualifiedPath source() {
        // The point is attributed to the old path, the one earlier data is stored under, for both
        // updates and retirements.
        return value.oldSource();
    }

    @Override
    public StandardChangePointType type() {
        return StandardChangePointType.SOURCE_CHANGE;
    }

    /**
     * Gets the 'old' source for this change point.
     *
     * @return The 'old' source for this change point.
     */
    public QualifiedPath oldSource() {
        return value.oldSource();
    }

    /**
     * Gets the 'new' source for this change point.
     *
     * @return The 'new' source for this change point.
     */
    public QualifiedPath newSource() {
        return value.newSource();
    }

    /**
     * Checks if this represents a retirement (no newSource).
     *
     * @return 'True' if {@link #newSource()} is null, 'false' otherwise.
     */
    public boolean isRetirement() {
        // A null newSource is the only marker of retirement. update() refuses a null newSource, so
        // an update can never read as a retirement.
        return value().newSource() == null;
    }

    @Override
    public boolean isDeletion() {
        // For source changes, only a retirement counts as a deletion; a remap to a new path does
        // not.
        return isRetirement();
    }

    /**
     * Creates a {@link SourceChangePoint} representing the retirement of an old tag.
     *
     * @param oldSource The {@link QualifiedPath} of the tag being retired.
     * @return A {@link SourceChangePoint} representing the retirement of an old tag at the current timestamp.
     */
    public static SourceChangePoint retirement(QualifiedPath oldSource) {
        return retirement(oldSource, Instant.now());
    }

    /**
     * Creates a {@link SourceChangePoint} representing the retirement of an old tag.
     *
     * @param oldSource The {@link QualifiedPath} of the tag being retired.
     * @param timestamp The timestamp of this initial update.
     * @return A {@link SourceChangePoint} representing the retirement of an old tag.
     */
    public static SourceChangePoint retirement(QualifiedPath oldSource, Instant timestamp) {
        Objects.requireNonNull(oldSource, "oldSource must not be null");
        Objects.requireNonNull(timestamp, "timestamp must not be null");

        return new SourceChangePoint(new SourceMapKey(oldSource, null), timestamp);
    }

    /**
     * Creates a {@link SourceChangePoint} representing the update of a tag.
     *
     * @param oldSource The {@link QualifiedPath} of the tag being updated.
     * @param newSource The {@link QualifiedPath} of the tag being updated to.
     * @return A {@link SourceChangePoint} representing the update of a tag at the current timestamp.
     */
    public static SourceChangePoint update(QualifiedPath oldSource, QualifiedPath newSource) {
        return update(oldSource, newSource, Instant.now());
    }

    /**
     * Creates a {@link SourceChangePoint} representing the update of a tag.
     *
     * @param oldSource The {@link QualifiedPath} of the tag being updated.
     * @param newSource The {@link QualifiedPath} of the tag being updated to.
     * @param timestamp The timestamp of this initial update.
     * @return A {@link SourceChangePoint} representing the update of a tag.
     */
    public static SourceChangePoint update(QualifiedPath oldSource, QualifiedPath newSource, Instant timestamp) {
        Objects.requireNonNull(oldSource, "oldSource must not be null");
        Objects.requireNonNull(newSource, "newSource must not be null");
        Objects.requireNonNull(timestamp, "timestamp must not be null");

        return new SourceChangePoint(new SourceMapKey(oldSource, newSource), timestamp);
    }

    /**
     * Merges two change points into one that keeps the earlier old source and takes the later
     * new source (or retirement) and timestamp.
     *
     * @param earlier The earlier event, may be null if no such value exists (if this is the first).
     * @param later   The later event.
     * @return The merged event.
     */
    public static SourceChangePoint merge(@Nullable SourceChangePoint earlier, SourceChangePoint later) {
        Objects.requireNonNull(later, "later must not be null");

        // Nothing to merge onto, so the later event stands alone
        if (earlier == null) {
            return later;
        }

        // Keeps the first old path and takes everything else from the later event. Example: A to B
        // at t1 merged with B to C at t2 gives A to C at t2, and A to B followed by B retired at
        // t2 gives A retired at t2.
        return later.isRetirement() ?
               retirement(earlier.oldSource(), later.timestamp()) :
               update(earlier.oldSource(), later.newSource(), later.timestamp());
    }

    /**
     * A key identifying a source remap change.
     *
     * @param oldSource the {@link QualifiedPath old source path}.
     * @param newSource the {@link QualifiedPath new source path}, or null for a retirement.
     */
    public record SourceMapKey(QualifiedPath oldSource, @Nullable QualifiedPath newSource) {
    }
}
