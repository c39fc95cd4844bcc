package com.garvozo.historian.common.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Represents a time range with start and end times for historical queries
 */
public record TimeRange(
    Instant startTime,
    Instant endTime,
    boolean includeBounds
) {
    /**
     * Creates a new TimeRange
     */
    public TimeRange {
        Objects.requireNonNull(startTime, "Start time must not be null");

        // Default to now if end time is not provided
        if (endTime == null) {
            // A missing end is read as the current time when the range is created. Two ranges
            // built from the same nulls will usually differ.
            endTime = Instant.now();
        }

        // Validate time range
        if (endTime.isBefore(startTime)) {
            // An equal start and end is allowed. With exclusive bounds, such a range contains no
            // timestamp.
            throw new IllegalArgumentException("End time cannot be before start time");
        }
    }

    /**
     * Creates a new TimeRange from epoch milliseconds
     */
    public TimeRange(
        long startTimeMillis,
        long endTimeMillis,
        boolean includeBounds
    ) {
        // An end of 0 millis means "no end", so it becomes now. An end exactly at the epoch cannot
        // be expressed this way, though a start of 0 can.
        this(
            Instant.ofEpochMilli(startTimeMillis),
            endTimeMillis == 0 ? null : Instant.ofEpochMilli(endTimeMillis),
            includeBounds
        );
    }

    /**
     * Creates a new TimeRange with inclusive bounds
     */
    public static TimeRange inclusive(Instant startTime, Instant endTime) {
        return new TimeRange(startTime, endTime, true);
    }

    /**
     * Creates a new TimeRange with exclusive bounds
     */
    public static TimeRange exclusive(Instant startTime, Instant endTime) {
        return new TimeRange(startTime, endTime, false);
    }

    /**
     * Creates a new TimeRange from nullable times
     */
    public static @Nullable TimeRange create(
        @Nullable Instant startTime,
        @Nullable Instant endTime,
        boolean includeBounds
    ) {
        // Returns null only when both times are missing. An end with no start throws.
        if (startTime == null && endTime == null) {
            return null;
        }

        // If only end time is provided, this is invalid
        if (startTime == null) {
            throw new IllegalArgumentException("Start time must be provided if end time is provided");
        }

        return new TimeRange(startTime, endTime, includeBounds);
    }

    /**
     * Checks if the given timestamp falls within this time range
     * @param timestamp The timestamp to check
     * @return true if the timestamp is within the range
     */
    public boolean contains(Instant timestamp) {
        Objects.requireNonNull(timestamp, "timestamp must not be null");

        if (includeBounds) {
            return !timestamp.isBefore(startTime) && !timestamp.isAfter(endTime);
        } else {
            return timestamp.isAfter(startTime) && timestamp.isBefore(endTime);
        }
    }

    /**
     * Returns the next time range that follows this one
     * @return A new TimeRange representing the next period
     */
    public TimeRange nextRange() {
        // The next range has the same length and starts where this one ends. For example,
        // 10:00–11:00 is followed by 11:00–12:00. A zero-length range returns an equal range.
        Duration duration = Duration.between(startTime, endTime);
        Instant nextStart = endTime;
        Instant nextEnd = endTime.plus(duration);
        return new TimeRange(nextStart, nextEnd, includeBounds);
    }

    @Override
    public String toString() {
        return String.format(
            "TimeRange{startTime=%s, endTime=%s, bounds=%s}",
            startTime,
            endTime,
            includeBounds ? "inclusive" : "exclusive"
        );
    }
}
