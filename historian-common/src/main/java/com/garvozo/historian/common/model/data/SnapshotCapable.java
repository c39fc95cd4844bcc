package com.garvozo.historian.common.model.data;

import java.time.Instant;
import java.util.Optional;

/**
 * Only DataPoint may implement this, so snapshot handling is limited to data points.
 */
public sealed interface SnapshotCapable permits DataPoint {

    /**
     * A snapshot timestamp is optional and may or may not have been set. Its value is the timestamp
     * at which the data contained within this point was believed to hold a certain value.
     * If this point was not a snapshot, it will return an empty Optional.
     *
     * @return the snapshot timestamp, or empty if not a snapshot point.
     */
    Optional<Instant> snapshotTimestamp();

    /**
     * Returns a boolean indicating if this point is a "snapshot" point
     * @return {@code true} if this point is a snapshot, {@code false} otherwise
     */
    default boolean isSnapshot() {
        // Snapshot state is derived from the timestamp alone, so there is no separate flag to keep
        // in sync.
        return snapshotTimestamp().isPresent();
    }

    /**
     * Return a new {@link SnapshotCapable} with a snapshot timestamp of {@link Instant#now()}.
     *
     * @return a new {@link SnapshotCapable}, with a {@link #snapshotTimestamp()} set as specified.
     * @see #withSnapshot(Instant)
     */
    default SnapshotCapable withSnapshot() {
        // Reads the clock on each call, so repeated calls give different snapshot timestamps.
        return withSnapshot(Instant.now());
    }

    /**
     * Return a new {@link SnapshotCapable} with a snapshot timestamp set.
     *
     * @param snapshotTimestamp an instant to use as the new point's {@link #snapshotTimestamp()}
     * @return a new {@link SnapshotCapable}, with a {@link #snapshotTimestamp()} set as specified.
     */
    SnapshotCapable withSnapshot(Instant snapshotTimestamp);
}
