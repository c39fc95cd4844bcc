package com.garvozo.historian.common.model.data;

import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.DataPointQueryKey;
import com.garvozo.historian.common.model.options.DataPointQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryOptions;

/**
 * Basic, immutable implementation of {@link DataPointType} for the standard set of Historian data types:
 * <ul>
 *     <li>{@link StandardDataPointType#ATOMIC}</li>
 *     <li>{@link StandardDataPointType#AGGREGATED}</li>
 *     <li>{@link StandardDataPointType#GENERIC}</li>
 * </ul>
 */
public enum StandardDataPointType implements DataPointType {


    /**
     * Represents a "raw" data point, which is an actual data value at a moment in time.
     */
    ATOMIC(AtomicPoint.class, RawQueryOptions.class) {
        // All three constants override toString(), so none of them prints its enum constant name.
        @Override
        public String toString() {
            return "Atomic";
        }
    },

    /**
     * Represents an aggregation over a time range.
     */
    AGGREGATED(AggregatedPoint.class, AggregatedQueryOptions.class) {
        @Override
        public String toString() {
            return "Aggregated";
        }
    },

    /**
     * Represents a {@link DataPoint} type that does not map to an {@link AtomicPoint} or {@link AggregatedPoint}.
     */
    GENERIC(DataPoint.class, DataPointQueryOptions.class) {
        @Override
        public String toString() {
            return "Generic";
        }
    };

    private final Class<? extends DataPoint<?>> pointClass;
    private final Class<? extends DataPointQueryOptions<? extends DataPointQueryKey>> optionsClass;

    <P extends DataPoint<?>, O extends DataPointQueryOptions<? extends DataPointQueryKey>> StandardDataPointType(Class<P> pointClass, Class<O> optionsClass) {
        this.pointClass = pointClass;
        this.optionsClass = optionsClass;
    }

    @Override
    public Class<? extends DataPoint<?>> getPointClass() {
        return pointClass;
    }

    @Override
    public Class<? extends DataPointQueryOptions<? extends DataPointQueryKey>> getQueryOptionsClass() {
        return optionsClass;
    }

    /**
     * Checks if a given {@link DataPoint} matches the type of this {@link DataPointType}.
     *
     * @param point The {@link DataPoint} to check.
     * @return true if the given {@link DataPoint} instance matches this type, false otherwise.
     */
    public boolean matches(DataPoint<?> point) {
        // isInstance accepts subclasses and returns false for null. Every DataPoint matches
        // GENERIC, so an AtomicPoint matches both ATOMIC and GENERIC.
        return pointClass.isInstance(point);
    }

    /**
     * Checks if a given {@link DataPointQueryOptions} matches the type of this {@link DataPointType}.
     *
     * @param options The {@link DataPointQueryOptions} to check.
     * @return true if the given {@link DataPointQueryOptions} instance matches this type, false otherwise.
     */
    public boolean matchesOptions(DataPointQueryOptions<?> options) {
        return optionsClass.isInstance(options);
    }

    /**
     * Finds the first {@link StandardDataPointType} that matches the given {@link DataPoint}.
     *
     * @param point The {@link DataPoint} to match.
     * @return The {@link StandardDataPointType} that matches the given {@link DataPoint}.
     */
    public static StandardDataPointType forPoint(DataPoint<?> point) {
        // values() is in declaration order, and GENERIC's DataPoint.class matches every point.
        // ATOMIC and AGGREGATED must stay declared before GENERIC, or every point would resolve to
        // GENERIC.
        for (StandardDataPointType type : values()) {
            if (type.matches(point)) {
                return type;
            }
        }

        // GENERIC accepts any DataPoint, so only a null point reaches this line. For null,
        // point.getClass() throws NullPointerException before the IllegalArgumentException is
        // built.
        throw new IllegalArgumentException("No matching type for point: " + point.getClass());
    }

    /**
     * Finds the first {@link StandardDataPointType} that matches the given {@link DataPointQueryOptions}.
     *
     * @param options The {@link DataPointQueryOptions} to match.
     * @return The {@link StandardDataPointType} that matches the given {@link DataPointQueryOptions}.
     */
    public static StandardDataPointType forOptions(DataPointQueryOptions<?> options) {
        // Uses the same first-match order as forPoint. GENERIC's DataPointQueryOptions class
        // accepts any options, so it must stay last.
        for (StandardDataPointType type : values()) {
            if (type.matchesOptions(options)) {
                return type;
            }
        }

        throw new IllegalArgumentException("No matching type for options: " + options.getClass());
    }

}
