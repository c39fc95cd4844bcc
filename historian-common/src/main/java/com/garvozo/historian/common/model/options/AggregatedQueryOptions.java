package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.TimeWindow;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.data.StandardDataPointType;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Optional;

/**
 * An implementation of {@link QueryOptions} for querying aggregated data, bound to the {@link StandardDataPointType#AGGREGATED}
 * point type.
 *
 * @see AggregatedQueryKey
 * @see StandardDataPointType#AGGREGATED
 */
@SuppressWarnings("unused")
public final class AggregatedQueryOptions extends DataPointQueryOptions<AggregatedQueryKey> {

    private final TimeWindow timeWindow;
    private final int windowCount;

    private AggregatedQueryOptions(Builder builder) {
        super(builder);
        // Ensure a valid time range exists
        Objects.requireNonNull(getTimeRange().orElse(null), "Time range must be set");
        // The window is null when neither a window nor a return size was set on the builder. In
        // that case calculateWindowCount() fails when it reads the window.
        this.timeWindow = builder.timeWindow;
        // This must run after timeWindow is assigned, because calculateWindowCount() reads it from
        // this instance.
        this.windowCount = calculateWindowCount(this);
    }

    /**
     * Create a new builder for constructing a {@link AggregatedQueryOptions} instance.
     * @return a new builder for constructing a {@link AggregatedQueryOptions} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Allows creation of a builder from an existing {@link AggregatedQueryOptions}. The original object should be
     * unaffected by any builder parameters.
     *
     * @param existing an existing {@link AggregatedQueryOptions} that should be used to initialize a builder.
     * @return a new builder initialized with the parameters from the given {@link AggregatedQueryOptions}.
     */
    public static Builder builder(AggregatedQueryOptions existing) {
        return new Builder(existing);
    }

    private static int calculateWindowCount(AggregatedQueryOptions options) {
        TimeWindow timeWindow = options.timeWindow;
        // Duration.of accepts only units with an exact duration, with DAYS treated as 24 hours.
        // Any other unit makes it throw.
        Duration windowDuration = Duration.of(timeWindow.size(), timeWindow.unit());

        Optional<TimeRange> timeRange = options.getTimeRange();
        // The constructor has already required a time range, so orElseThrow() does not throw here.
        Instant startTime = timeRange.orElseThrow().startTime();
        Instant endTime = timeRange.orElseThrow().endTime();
        Duration rangeDuration = Duration.between(startTime, endTime);

        // Integer division drops a partial last window. For example, a 1-hour range with 25-minute
        // windows gives 3,600,000 / 1,500,000 = 2. A window under one millisecond makes the
        // divisor zero and throws ArithmeticException. A count beyond the int range wraps in the
        // cast.
        return (int) (rangeDuration.toMillis() / windowDuration.toMillis());
    }

    /**
     * Returns the configured {@link AggregatedQueryOptions}'s determined
     * {@linkplain com.garvozo.historian.common.model.TimeWindow time window}.
     *
     * @return the configured time window.
     */
    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    /**
     * {@inheritDoc}
     *
     * @apiNote For an {@link AggregatedQueryOptions}, the return size is always present, as it's calculated based on
     *         the configured time range and time window.
     */
    @Override
    public Optional<Integer> getReturnSize() {
        // The return size is always derived from the range and window. A return size set on the
        // builder is never reported.
        return Optional.of(windowCount);
    }

    @Override
    public DataPointType getPointType() {
        return StandardDataPointType.AGGREGATED;
    }

    @Override
    public String toString() {
        return "AggregatedQueryOptions{" +
            "timeWindow=" + timeWindow +
            ", windowCount=" + windowCount +
            "} " + super.toString();
    }

    /**
     * A builder for constructing a {@link AggregatedQueryOptions} instance.
     * <p>
     * The one unique field to this builder is the ability to set a {@link TimeWindow}, which will be used to calculate
     * the number of windows to return. The return size of the built options is always derived from the time range and
     * the time window.
     * <p>
     * In the event a {@link TimeWindow} is not provided, the {@link TimeWindow} will be calculated based on the
     * {@linkplain TimeRange start} and {@linkplain TimeRange end} time as provided by
     * {@link AbstractQueryOptions.BaseBuilder BaseBuilder}, and the configured return size. If any of these are not
     * provided, {@link #build()} will fail with an exception.
     */
    public static class Builder extends DataQueryBuilder<AggregatedQueryKey, Builder> {
        /**
         * Null until a window method is called or build() derives one from the return size.
         */
        private TimeWindow timeWindow;

        private Builder() {
        }

        private Builder(AggregatedQueryOptions options) {
            super(options);
            this.timeWindow = options.timeWindow;
        }

        /**
         * Sets the explicit time window directly.
         *
         * <p>This provides complete control over the window size and unit.</p>
         *
         * @param window the time window to apply
         * @return the current builder, for chaining.
         */
        public Builder withTimeWindow(TimeWindow window) {
            this.timeWindow = window;
            return this;
        }

        /**
         * Sets the explicit time window using a custom size and temporal unit.
         *
         * <p>This method allows specifying a time window with a size and unit
         * from {@link java.time.temporal.ChronoUnit}.</p>
         *
         * @param size the size of the window in the specified unit
         * @param unit the temporal unit
         * @return the current builder, for chaining.
         */
        public Builder withWindowSize(long size, ChronoUnit unit) {
            this.timeWindow = TimeWindow.of(size, unit);
            return this;
        }

        /**
         * Sets the explicit time window to a specific number of hours.
         *
         * @param hours the number of hours per window
         * @return the current builder, for chaining.
         */
        public Builder withHourWindows(long hours) {
            return withTimeWindow(TimeWindow.ofHours(hours));
        }

        /**
         * Sets the explicit time window to a specific number of minutes.
         *
         * @param minutes the number of minutes per window
         * @return the current builder, for chaining.
         */
        public Builder withMinuteWindows(long minutes) {
            return withTimeWindow(TimeWindow.ofMinutes(minutes));
        }

        /**
         * Sets the explicit time window to a specific number of days.
         *
         * @param days the number of days per window
         * @return the current builder, for chaining.
         */
        public Builder withDayWindows(long days) {
            return withTimeWindow(TimeWindow.ofDays(days));
        }

        /**
         * Sets the explicit time window to a specific number of weeks.
         *
         * @param weeks the number of weeks per window
         * @return the current builder, for chaining.
         */
        public Builder withWeekWindows(long weeks) {
            return withTimeWindow(TimeWindow.ofWeeks(weeks));
        }

        /**
         * Sets the explicit time window to a specific number of months.
         *
         * @param months the number of months per window
         * @return the current builder, for chaining.
         */
        public Builder withMonthWindows(long months) {
            return withTimeWindow(TimeWindow.ofMonths(months));
        }

        /**
         * Sets the explicit time window to a specific number of years.
         *
         * @param years the number of years per window
         * @return the current builder, for chaining.
         */
        public Builder withYearWindows(long years) {
            return withTimeWindow(TimeWindow.ofYears(years));
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * {@inheritDoc}
         * <p>
         * If no {@link TimeWindow} was explicitly set, and a return size has been provided, the {@link TimeWindow}
         * will be calculated based on the difference between the start and end times, as well as the provided return
         * size. If neither a {@link TimeWindow} nor a return size has been provided, {@code build} will fail with an
         * exception.
         */
        @Override
        public AggregatedQueryOptions build() {
            // An explicit window takes precedence. The return size is then used for nothing.
            if (timeWindow == null && returnSize != null) {
                calculateTimeWindow();
            }
            return new AggregatedQueryOptions(this);
        }

        private void calculateTimeWindow() {
            // The range is resolved here and again in the constructor. A range that ends at
            // Instant.now() can differ slightly between the two.
            TimeRange range = calculateTimeRange();
            if (range == null) {
                throw new IllegalStateException("Time range must be set");
            }

            // Example: 00:00–01:00 with a return size of 60 gives 3,600,000 / 60 = 60,000 ms
            // windows and a window count of 60. A return size of 0 throws ArithmeticException. A
            // return size larger than the range in milliseconds gives a 0 ms window, which later
            // divides by zero.
            Duration totalDuration = Duration.between(range.startTime(), range.endTime());

            // build() only calls this with a return size present.
            if (returnSize == null) {
                throw new IllegalStateException("Return size must be set");
            }

            // Calculate window size in milliseconds
            long millisPerWindow = totalDuration.toMillis() / returnSize;

            // Set the time window using the calculated value
            this.timeWindow = TimeWindow.of(millisPerWindow, ChronoUnit.MILLIS);
        }
    }
}
