package com.garvozo.historian.common.model.data;

import com.garvozo.ignition.common.QualifiedPath;

import java.time.Instant;

import org.jspecify.annotations.NonNull;

/**
 * Defines the common structure of all Historian data points, which are identified by their
 * {@link #source() QualifiedPath source reference} and {@link #timestamp() timestamp}.
 * <p>
 * <h3 id="Sorting">Ordering & Sorting</h3>
 * Points are ordered based solely on {@link #timestamp()}, regardless of their {@link #source()}
 * (see {@link #compareTo(TemporalPoint)}).
 *
 * @param <V> The type of the value of this data point
 * @param <T> the {@link TemporalPointType}
 * @see TemporalPointType
 */
public sealed interface TemporalPoint<V, T extends TemporalPointType> extends Comparable<TemporalPoint<V, T>> permits ChangePoint, ComplexPoint, DataPoint {

    /**
     * Returns the value of this {@link TemporalPoint}.
     *
     * @return the value of this {@link TemporalPoint}.
     */
    V value();

    /**
     * A {@link TemporalPoint}'s timestamp identifies the start of the time range over which
     * it represents data.  Depending on the implementation, the point may represent a point-in-time (such as is the
     * case with Atomic values) or it can represent the start of multiple,
     * discrete time ranges (most commonly where each aggregated value is contained in its own 'bucket').
     *
     * @return the timestamp of this {@link TemporalPoint}, which defines the start of its valid time or the beginning
     * of the first aggregated time bucket.
     */
    Instant timestamp();

    /**
     * A {@link QualifiedPath source reference} identifies the source path of this
     * {@link TemporalPoint}, such as a tag path or other path reference.
     *
     * @return the source reference of this {@link TemporalPoint}.
     */
    QualifiedPath source();

    /**
     * Returns the type that is represented by this {@link TemporalPoint}.
     *
     * @return the {@link TemporalPointType} represented by this point.
     */
    T type();

    /**
     * Compares this data point with the other data point by their timestamps.
     * <p>
     * This has different semantics than a regular {@link Comparable#compareTo(Object)} as
     * it is assumed that data is frequently being compared across time and is not necessarily
     * the same tag or source. Points from different sources are therefore ordered by timestamp alone.
     *
     * @param other the other data point
     * @return A negative number, 0, or a positive number depending on if this point is
     * considered less, equal to, or greater than the other point.
     * @apiNote Throws {@link NullPointerException} when the timestamp of {@code this}
     * or {@code other} is null.
     */
    @Override
    default int compareTo(@NonNull TemporalPoint<V, T> other) {
        // Orders by timestamp only. Points at the same instant compare as 0 even when their
        // sources or values differ, so this ordering disagrees with equals. A TreeSet or TreeMap
        // built on it keeps only one such point. A null timestamp on either side throws
        // NullPointerException.
        return timestamp().compareTo(other.timestamp());
    }
}
