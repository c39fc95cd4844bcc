package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.data.StandardDataPointType;

/**
 * An implementation of {@link QueryOptions} for querying raw data, bound to the {@link StandardDataPointType#ATOMIC}
 * point type.
 *
 * @see RawQueryKey
 * @see StandardDataPointType#ATOMIC
 */
@SuppressWarnings("unused")
public final class RawQueryOptions extends DataPointQueryOptions<RawQueryKey> {

    private RawQueryOptions(Builder builder) {
        // No checks are added beyond those in the base classes. A time range and a return size are
        // both optional.
        super(builder);
    }

    @Override
    public DataPointType getPointType() {
        return StandardDataPointType.ATOMIC;
    }

    @Override
    public String toString() {
        return "RawQueryOptions{} " + super.toString();
    }

    /**
     * Create a new builder for constructing a {@link RawQueryOptions} instance.
     *
     * @return a new builder for constructing a {@link RawQueryOptions} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Allows creation of a builder from an existing {@link RawQueryOptions}. The original object should be
     * unaffected by any builder parameters.
     *
     * @param options an existing {@link RawQueryOptions} that should be used to initialize a builder.
     * @return a new builder initialized with the parameters from the given {@link RawQueryOptions}.
     */
    public static Builder builder(RawQueryOptions options) {
        return new Builder(options);
    }

    /**
     * This builder adds nothing beyond the key, time, property, quality and observation settings
     * it inherits.
     */
    public static class Builder extends DataQueryBuilder<RawQueryKey, Builder> {

        private Builder() {
        }

        private Builder(RawQueryOptions options) {
            super(options);
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RawQueryOptions build() {
            return new RawQueryOptions(this);
        }
    }
}
