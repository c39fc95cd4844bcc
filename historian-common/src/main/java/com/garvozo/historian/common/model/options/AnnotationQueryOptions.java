package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.StandardComplexPointType;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

/**
 * An implementation of {@link QueryOptions} for querying annotations, bound to the
 * {@link StandardComplexPointType#ANNOTATION} point type, and taking a
 * {@link AnnotationQueryKey} as its implementor of {@link QueryKey}.
 * <p>
 * The only unique parameter to this query is the {@link #getTypeFilter() type filter}, which can be applied to ensure
 * only a certain set of annotation types are returned.
 *
 * @see StandardComplexPointType#ANNOTATION
 * @see AnnotationQueryKey
 */
public final class AnnotationQueryOptions extends AbstractQueryOptions<AnnotationQueryKey, ComplexPointType> implements ComplexQueryOptions<AnnotationQueryKey> {

    private final TypeFilter typeFilter;

    private AnnotationQueryOptions(Builder builder) {
        // Only the base checks apply: keys must be present and an end time needs a start or range.
        // A time range is optional here.
        super(builder);
        // This is TypeFilter.ALL unless the builder set another filter. typeFilter(null) is stored
        // as given.
        this.typeFilter = builder.typeFilter;
    }

    @Override
    public ComplexPointType getPointType() {
        return StandardComplexPointType.ANNOTATION;
    }

    @Override
    public String toString() {
        return "AnnotationQueryOptions{" +
            "typeFilter=" + typeFilter +
            "} " + super.toString();
    }

    /**
     * Get the filter applied when resolving annotations in this query.
     *
     * @return the filter applied to this query.
     */
    @SuppressWarnings("unused")
    public TypeFilter getTypeFilter() {
        return typeFilter;
    }

    /**
     * Create a new builder for constructing a {@link AnnotationQueryOptions} instance.
     *
     * @return a new builder for constructing a {@link AnnotationQueryOptions} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Allows creation of a builder from an existing {@link AnnotationQueryOptions}. The original object should be
     * unaffected by any builder parameters.
     *
     * @param options an existing {@link AnnotationQueryOptions} that should be used to initialize a builder.
     * @return a new builder initialized with the parameters from the given {@link AnnotationQueryOptions}.
     */
    public static Builder builder(AnnotationQueryOptions options) {
        return new Builder(options);
    }

    /**
     * A builder for constructing a {@link AnnotationQueryOptions} instance. The one unique field to this builder is the
     * optional {@link #typeFilter(TypeFilter) type filter}. All other settings are inherited from its parent
     * {@link AbstractQueryOptions.BaseBuilder BaseBuilder}.
     */
    public static class Builder extends AbstractQueryOptions.BaseBuilder<AnnotationQueryKey, ComplexPointType, Builder> {

        /**
         * Defaults to ALL, so unfiltered queries return every annotation type.
         */
        private TypeFilter typeFilter = TypeFilter.ALL;

        private Builder() {
        }

        private Builder(AnnotationQueryOptions options) {
            super(options);
            // The copy keeps the same filter instance as the source options.
            this.typeFilter = options.typeFilter;
        }

        /**
         * Explicitly sets the type filter. If not set, the filter defaults to {@link TypeFilter#ALL} to
         * ensure all annotation types are returned.
         *
         * @param typeFilter the filter to apply when the annotations are parsed.
         * @return the current builder, for chaining.
         */
        public Builder typeFilter(TypeFilter typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        /**
         * Convenience method for defining the allowed annotation types as a set of {@link String}-based types.
         * Passing no types resets the filter to {@link TypeFilter#ALL}.
         *
         * @param types a set of strings representing types.
         * @return the current builder, for chaining.
         */
        public Builder allowedTypes(String... types) {
            // No types resets to ALL rather than a custom filter that matches nothing. A null
            // array throws NullPointerException on length.
            this.typeFilter = types.length == 0 ? TypeFilter.ALL : TypeFilter.custom(types);
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public AnnotationQueryOptions build() {
            return new AnnotationQueryOptions(this);
        }
    }
}
