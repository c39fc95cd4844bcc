package com.garvozo.historian.common.model;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a time window with a size and unit of time.
 * This is used to specify the granularity of time in historical data queries.
 */
public record TimeWindow(
    long size,
    ChronoUnit unit
) {
    /**
     * Units outside this set are rejected by the constructor, for example NANOS, MICROS, HALF_DAYS
     * and DECADES.
     */
    private static final Set<ChronoUnit> SUPPORTED_UNITS = EnumSet.of(
        ChronoUnit.MILLIS,
        ChronoUnit.SECONDS,
        ChronoUnit.MINUTES,
        ChronoUnit.HOURS,
        ChronoUnit.DAYS,
        ChronoUnit.WEEKS,
        ChronoUnit.MONTHS,
        ChronoUnit.YEARS
    );

    /**
     * Creates a new TimeWindow
     */
    public TimeWindow {
        // Any result that comes to zero or less fails here, including conversions and factory
        // calls.
        if (size <= 0) {
            throw new IllegalArgumentException("Size must be positive");
        }
        Objects.requireNonNull(unit, "Unit must not be null");
        if (!SUPPORTED_UNITS.contains(unit)) {
            throw new IllegalArgumentException("Unsupported time unit: " + unit);
        }
    }

    /**
     * Creates a TimeWindow for milliseconds
     */
    public static TimeWindow ofMillis(long size) {
        return new TimeWindow(size, ChronoUnit.MILLIS);
    }

    /**
     * Creates a TimeWindow for seconds
     */
    public static TimeWindow ofSeconds(long size) {
        return new TimeWindow(size, ChronoUnit.SECONDS);
    }

    /**
     * Creates a TimeWindow for minutes
     */
    public static TimeWindow ofMinutes(long size) {
        return new TimeWindow(size, ChronoUnit.MINUTES);
    }

    /**
     * Creates a TimeWindow for hours
     */
    public static TimeWindow ofHours(long size) {
        return new TimeWindow(size, ChronoUnit.HOURS);
    }

    /**
     * Creates a TimeWindow for days
     */
    public static TimeWindow ofDays(long size) {
        return new TimeWindow(size, ChronoUnit.DAYS);
    }

    /**
     * Creates a TimeWindow for weeks
     */
    public static TimeWindow ofWeeks(long size) {
        return new TimeWindow(size, ChronoUnit.WEEKS);
    }

    /**
     * Creates a TimeWindow for months
     */
    public static TimeWindow ofMonths(long size) {
        return new TimeWindow(size, ChronoUnit.MONTHS);
    }

    /**
     * Creates a TimeWindow for years
     */
    public static TimeWindow ofYears(long size) {
        return new TimeWindow(size, ChronoUnit.YEARS);
    }

    /**
     * Creates a TimeWindow from a duration in a specific unit
     */
    public static TimeWindow of(long size, ChronoUnit unit) {
        return new TimeWindow(size, unit);
    }

    /**
     * Creates a TimeWindow from a Duration
     */
    public static TimeWindow of(Duration duration) {
        // Picks the largest of hours, minutes or seconds that divides the duration exactly, and
        // never days. For example, 2 h gives 2 HOURS, 90 min gives 90 MINUTES and 1500 ms gives
        // 1500 MILLIS. A zero or negative duration reaches ofHours with size 0 or less and throws.
        // Anything under 1 ms truncates to 0 millis and throws.
        if (duration.toNanos() % ChronoUnit.HOURS.getDuration().toNanos() == 0) {
            return ofHours(duration.toHours());
        } else if (duration.toNanos() % ChronoUnit.MINUTES.getDuration().toNanos() == 0) {
            return ofMinutes(duration.toMinutes());
        } else if (duration.toNanos() % ChronoUnit.SECONDS.getDuration().toNanos() == 0) {
            return ofSeconds(duration.toSeconds());
        } else {
            return ofMillis(duration.toMillis());
        }
    }

    // Duration-based conversions

    /**
     * Gets duration in milliseconds
     */
    public long toMillis() {
        return convertTo(ChronoUnit.MILLIS);
    }

    /**
     * Gets duration in seconds
     */
    public long toSeconds() {
        return convertTo(ChronoUnit.SECONDS);
    }

    /**
     * Gets duration in minutes
     */
    public long toMinutes() {
        return convertTo(ChronoUnit.MINUTES);
    }

    /**
     * Gets duration in hours
     */
    public long toHours() {
        return convertTo(ChronoUnit.HOURS);
    }

    /**
     * Gets duration in days
     */
    public long toDays() {
        return convertTo(ChronoUnit.DAYS);
    }

    /**
     * Gets duration in weeks
     */
    public long toWeeks() {
        return convertTo(ChronoUnit.WEEKS);
    }

    /**
     * Gets duration in months
     */
    public long toMonths() {
        return convertTo(ChronoUnit.MONTHS);
    }

    /**
     * Gets duration in years
     */
    public long toYears() {
        return convertTo(ChronoUnit.YEARS);
    }

    /**
     * Converts to a Duration, when possible
     */
    public Duration toDuration() {
        // DAYS, WEEKS, MONTHS and YEARS are not time-based in ChronoUnit, so only MILLIS through
        // HOURS convert.
        if (!unit.isTimeBased()) {
            throw new UnsupportedOperationException(
                "Cannot convert " + unit + " to Duration"
            );
        }

        return Duration.of(size, unit);
    }

    /**
     * Creates a new TimeWindow with the specified unit
     */
    public TimeWindow withUnit(ChronoUnit newUnit) {
        // The conversion may lose precision or truncate. For example, 30 SECONDS to MINUTES gives
        // 0, which the constructor rejects.
        return new TimeWindow(convertTo(newUnit), newUnit);
    }

    /**
     * Internal conversion method
     */
    private long convertTo(ChronoUnit targetUnit) {
        if (unit == targetUnit) {
            return size;
        }

        // For time-based units, we can use Duration for accurate conversion
        if (unit.isTimeBased() && targetUnit.isTimeBased()) {
            Duration duration = Duration.of(size, unit);
            // Truncates to whole target units. For example, 90 SECONDS to MINUTES gives 1.
            return duration.dividedBy(targetUnit.getDuration());
        }

        // For date-based units, we need to use approximation
        if (!unit.isTimeBased() && !targetUnit.isTimeBased()) {
            return convertDateBased(targetUnit);
        }

        // For mixed units, convert through days
        return convertMixed(targetUnit);
    }

    /**
     * Handles conversion between date-based units
     */
    private long convertDateBased(ChronoUnit targetUnit) {
        // Uses average day counts and rounds to the nearest whole unit. For example, 1 YEARS to
        // MONTHS is 365.24 / 30.44 ≈ 11.999, which gives 12. 2 WEEKS to MONTHS is 14 / 30.44 ≈
        // 0.46, which gives 0.
        double sourceDays = size * getApproximateDays(unit);
        double targetDays = getApproximateDays(targetUnit);
        return Math.round(sourceDays / targetDays);
    }

    /**
     * Handles conversion between mixed unit types
     */
    private long convertMixed(ChronoUnit targetUnit) {
        double days;
        if (unit.isTimeBased()) {
            // Whole days are truncated first. For example, 36 HOURS becomes 1 day, so converting
            // it to DAYS gives 1.
            days = Duration.of(size, unit).toDays();
        } else {
            days = size * getApproximateDays(unit);
        }

        if (targetUnit.isTimeBased()) {
            // Days are rounded before dividing. For example, 1 MONTHS is 30.44 days, rounded to
            // 30, which gives 720 HOURS.
            Duration duration = Duration.ofDays(Math.round(days));
            return duration.dividedBy(targetUnit.getDuration());
        } else {
            return Math.round(days / getApproximateDays(targetUnit));
        }
    }

    /**
     * Gets approximate number of days for units
     * Based on average calendar month/year
     */
    private static double getApproximateDays(ChronoUnit unit) {
        // Only the date-based units have a day count. Time-based units never reach here, because
        // convertTo handles them through Duration.
        return switch (unit) {
            case DAYS -> 1.0;
            case WEEKS -> 7.0;
            case MONTHS -> 30.44; // Average month length (365.25 / 12)
            case YEARS -> 365.24; // Accounts for leap years
            default -> throw new IllegalArgumentException(
                "Unsupported unit for approximation: " + unit
            );
        };
    }

    @Override
    public String toString() {
        // Prints the size and the lowercased unit name, for example "15 minutes".
        return String.format("%d %s", size, unit.toString().toLowerCase());
    }
}
