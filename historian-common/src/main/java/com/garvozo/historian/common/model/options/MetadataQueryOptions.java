package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.StandardComplexPointType;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

/**
 * A general purpose implementation of {@link ComplexQueryOptions}, designed to query simple Key/Value store
 * implementations. It accepts a {@link PropertySet} filter and a set of {@link MetadataQueryKey MetadataQueryKeys},
 * and instructs implementing sources to query for a set of data points matching the filter.
 *
 * @see StandardComplexPointType#METADATA
 */
public final class MetadataQueryOptions extends AbstractQueryOptions<MetadataQueryKey, ComplexPointType>
    implements ComplexQueryOptions<MetadataQueryKey>, QueryOptions<MetadataQueryKey, ComplexPointType> {

    private final PropertySet propertyFilter;

    private MetadataQueryOptions(Builder builder) {
        super(builder);
        // The filter is built from this builder's property filter builder when the options are
        // constructed.
        this.propertyFilter = builder.propertyFilterBuilder.build();
    }

    @Override
    public ComplexPointType getPointType() {
        return StandardComplexPointType.METADATA;
    }

    @Override
    public String toString() {
        return "MetadataQueryOptions{" +
            "propertyFilter=" + propertyFilter +
            "} " + super.toString();
    }

    /**
     * Returns a {@link PropertySet} representing the filter to be applied when retrieving the datapoints referenced
     * by the providing {@link MetadataQueryOptions}.
     *
     * @return a {@link PropertySet} representing the filter to be applied when retrieving the datapoints referenced
     * by the providing {@link MetadataQueryOptions}.
     */
    public PropertySet getPropertyFilter() {
        return propertyFilter;
    }

    /**
     * Create a new builder for constructing a {@link MetadataQueryOptions} instance.
     *
     * @return a new builder for constructing a {@link MetadataQueryOptions} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Allows creation of a builder from an existing {@link MetadataQueryOptions}. The original object should be
     * unaffected by any builder parameters.
     *
     * @param options an existing {@link MetadataQueryOptions} that should be used to initialize a builder.
     * @return a new builder initialized with the parameters from the given {@link MetadataQueryOptions}.
     */
    public static Builder builder(MetadataQueryOptions options) {
        return new Builder(options);
    }

    /**
     * A builder for constructing a {@link MetadataQueryOptions} instance. The one unique field to this builder is the
     * property filter, set through {@link #addMetadataFilter(String, Object)} and its variants. All other settings are
     * inherited from its parent {@link AbstractQueryOptions.BaseBuilder BaseBuilder}.
     */
    public static class Builder extends AbstractQueryOptions.BaseBuilder<MetadataQueryKey, ComplexPointType, Builder> {

        private final BasicPropertySet.Builder propertyFilterBuilder = PropertySet.builder();

        private Builder() {
        }

        private Builder(MetadataQueryOptions options) {
            super(options);
            // Each filter value is copied into this builder's own filter builder. Further filters
            // then add to the copied ones.
            options.propertyFilter.forEach(propertyFilterBuilder::set);
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Adds a metadata key/value pair to the list of filters for this query.
         *
         * @param key   the identifying key.
         * @param value the value to filter by.
         * @return the current builder for chaining.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Builder addMetadataFilter(String key, Object value) {
            // The property type comes from the value's runtime class, so a null value throws
            // NullPointerException. For example, ("site", 5) registers an Integer property named
            // "site". The raw cast skips the generic type check.
            propertyFilterBuilder.set(PropertyValue.of(new BasicProperty(key, value.getClass()), value));
            return this;
        }

        public Builder addMetadataFilter(PropertyValue propertyValue) {
            // The value is added to the filter as given.
            propertyFilterBuilder.set(propertyValue);
            return this;
        }

        public Builder addMetadataFilter(PropertySet propertySet) {
            // Every value in the given set is added. An empty set changes nothing.
            propertySet.forEach(propertyFilterBuilder::set);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MetadataQueryOptions build() {
            return new MetadataQueryOptions(this);
        }
    }
}
