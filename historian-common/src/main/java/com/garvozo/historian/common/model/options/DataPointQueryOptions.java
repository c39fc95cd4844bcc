package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityLevelFilter;

import java.util.Arrays;

/**
 * A base implementation of {@link QueryOptions} for querying data points, bound to a {@link DataPointType}.
 * <p>
 * A {@link DataPointQueryOptions} must always be created through a sub-type, as varying point-type implementors may
 * override or add query modifiers not available in this base class.
 *
 * @see StandardDataPointType#ATOMIC
 * @see StandardDataPointType#AGGREGATED
 */
public sealed abstract class DataPointQueryOptions<K extends DataPointQueryKey> extends AbstractQueryOptions<K, DataPointType>
    permits RawQueryOptions, AggregatedQueryOptions {

    private final boolean excludeObservations;
    private final QualityLevelFilter qualityLevelFilter;

    /**
     * Basic data query options setup that does not enforce the presence of either a time range or a return size. The
     * state of those fields is handled by implementors.
     *
     * @param builder the builder used to generate the concrete implementors data query options.
     * @param <B> the builder type used to generate the concrete implementors data query options.
     */
    protected <B extends DataQueryBuilder<K, B>> DataPointQueryOptions(B builder) {
        // The base constructor validates keys and time settings. Neither a time range nor a return
        // size is required at this level.
        super(builder);
        this.excludeObservations = builder.excludeObservations;
        // The filter is built from the builder's level builder when the options are constructed.
        this.qualityLevelFilter = builder.levelBuilder.build();
    }

    /**
     * Returns whether observations should be excluded when the relevant data point is queried.
     *
     * @return {@code true} if observations should be excluded, {@code false} otherwise.
     */
    public boolean areObservationsExcluded() {
        return excludeObservations;
    }

    /**
     * Get the {@link QualityLevelFilter QualityLevelFilter} for this
     * {@link DataPointQueryOptions}.
     *
     * @return a {@link QualityLevelFilter} defining the {@link QualityCode.Level Quality Levels} included in the data
     * point results for the datapoint(s) matching this {@link QueryOptions}.
     * @see QualityCode.Level
     */
    public QualityLevelFilter getQualityLevelFilter() {
        return qualityLevelFilter;
    }

    @Override
    public String toString() {
        return "DataPointQueryOptions{" +
            "excludeObservations=" + excludeObservations +
            ", qualityLevelFilter=" + qualityLevelFilter +
            "} " + super.toString();
    }

    /**
     * Shared fields and configuration for {@link DataPointQueryOptions} builders.
     *
     * @param <K> the concrete subtype of {@link QueryKey} that needs to be used for this query, copied from the
     *            containing {@link AbstractQueryOptions}.
     * @param <B> the concrete subtype of {@link BaseBuilder} that needs to be used for building a query. Has no direct
     *            copy in the parent {@link AbstractQueryOptions}.
     */
    protected abstract static class DataQueryBuilder<K extends DataPointQueryKey,
        B extends DataQueryBuilder<K, B>> extends AbstractQueryOptions.BaseBuilder<K, DataPointType, B> {

        /**
         * False by default, so observations are included unless excludeObservations() is called.
         */
        protected boolean excludeObservations;
        /**
         * The level builder is final and only ever has levels added. Building twice from one
         * builder carries all earlier levels forward.
         */
        protected final QualityLevelFilter.Builder levelBuilder = QualityLevelFilter.builder();

        protected DataQueryBuilder() {
            super();
        }

        /**
         * Copies builder state from an existing {@link DataPointQueryOptions}.
         *
         * @param options the existing options to copy state from.
         */
        @SuppressWarnings("unchecked")
        protected DataQueryBuilder(DataPointQueryOptions<K> options) {
            super(options);
            excludeObservations = options.excludeObservations;
            // Each accepted level value of the source filter is reapplied as a mask. Levels added
            // afterwards combine with the copied ones.
            Arrays.stream(options.qualityLevelFilter.getAcceptedLevelValues()).forEach(this::applyQualityLevelMask);
        }

        /**
         * Add a {@linkplain QualityCode.Level Quality Level} to the filter that must match the source data points'
         * quality level in order to filter results to only those containing the specified levels.
         *
         * @param levels the levels to add to the filter.
         * @return the current builder for chaining.
         */
        public B addQualityLevel(QualityCode.Level... levels) {
            for (QualityCode.Level level : levels) {
                // Levels accumulate, so adding Good and then Bad accepts both. A null element
                // throws NullPointerException at the switch.
                switch (level) {
                    case Good -> levelBuilder.includeGood();
                    case Uncertain -> levelBuilder.includeUncertain();
                    case Bad -> levelBuilder.includeBad();
                    case Error -> levelBuilder.includeError();
                    // Any Level constant not listed above is rejected, not ignored.
                    default -> throw new IllegalArgumentException("Unknown level: " + level);
                };
            }
            return self();
        }

        /**
         * <b>Expert usage.</b>
         * <p>
         * Applies a quality level "mask" integer, such as the accepted level values of an existing
         * {@link QualityLevelFilter}, to the filter being built.
         *
         * @param inputMask the flag mask
         * @return the current builder for chaining.
         */
        public B applyQualityLevelMask(int inputMask) {
            levelBuilder.applyMask(inputMask);
            return self();
        }

        /**
         * Includes all possible quality levels. An alternative means of invoking
         * {@link #addQualityLevel(QualityCode.Level...)}.
         *
         * @param includeAll if {@code true}, all quality levels will be included; if {@code false}, nothing changes.
         * @return the current builder for chaining.
         */
        public B includeAllQuality(boolean includeAll) {
            // Passing false does not remove levels that were already included.
            if (includeAll) {
                levelBuilder.includeGood()
                    .includeUncertain()
                    .includeBad()
                    .includeError();
            }
            return self();
        }

        /**
         * Includes {@link QualityCode.Level#Good Good} quality levels. An alternative means of invoking
         * {@link #addQualityLevel(QualityCode.Level...)}.
         *
         * @param includeGood if {@code true}, Good quality levels will be included; if {@code false}, nothing
         *                    changes.
         * @return the current builder for chaining.
         */
        public B includeGoodQuality(boolean includeGood) {
            if (includeGood) {
                levelBuilder.includeGood();
            }
            return self();
        }

        /**
         * Includes {@link QualityCode.Level#Uncertain Uncertain} quality levels. An alternative means of invoking
         * {@link #addQualityLevel(QualityCode.Level...)}.
         *
         * @param includeUncertain if {@code true}, Uncertain quality levels will be included; if {@code false},
         *                         nothing changes.
         * @return the current builder for chaining.
         */
        public B includeUncertainQuality(boolean includeUncertain) {
            if (includeUncertain) {
                levelBuilder.includeUncertain();
            }
            return self();
        }

        /**
         * Includes {@link QualityCode.Level#Bad Bad} quality levels. An alternative means of invoking
         * {@link #addQualityLevel(QualityCode.Level...)}.
         *
         * @param includeBad if {@code true}, Bad quality levels will be included; if {@code false}, nothing changes.
         * @return the current builder for chaining.
         */
        public B includeBadQuality(boolean includeBad) {
            if (includeBad) {
                levelBuilder.includeBad();
            }
            return self();
        }

        /**
         * Includes {@link QualityCode.Level#Error Error} quality levels. An alternative means of invoking
         * {@link #addQualityLevel(QualityCode.Level...)}.
         *
         * @param includeError if {@code true}, Error quality levels will be included; if {@code false}, nothing
         *                     changes.
         * @return the current builder for chaining.
         */
        public B includeErrorQuality(boolean includeError) {
            if (includeError) {
                levelBuilder.includeError();
            }
            return self();
        }

        /**
         * Exclude observations from the resulting query.
         *
         * @return the current builder for chaining.
         */
        public B excludeObservations() {
            // This method only turns the flag on. The copy constructor carries the flag over from
            // existing options.
            excludeObservations = true;
            return self();
        }
    }
}
