package com.garvozo.historian.common.model.data;

import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.ComplexQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;

/**
 * Basic, immutable implementation of {@link ComplexPointType} for the standard set of Historian data types.
 */
public enum StandardComplexPointType implements ComplexPointType {

    /**
     * Represents an {@link AnnotationPoint}.
     */
    ANNOTATION(AnnotationPoint.class, AnnotationQueryOptions.class) {
        // Only ANNOTATION and METADATA override the display name; GENERIC keeps its enum constant
        // name.
        @Override
        public String toString() {
            return "Annotation";
        }
    },

    /**
     * Represents a {@link MetadataPoint}.
     */
    METADATA(MetadataPoint.class, MetadataQueryOptions.class) {
        @Override
        public String toString() {
            return "Metadata";
        }
    },


    /**
     * A complex point that has no well-known value structure.
     */
    GENERIC(ComplexPoint.class, ComplexQueryOptions.class);

    /**
     * Each constant pairs a point class with the options class used to query it.
     * getQueryOptionsClass() returns the options class, and getPointClass() returns the point
     * class.
     */
    private final Class<? extends ComplexPoint<?>> pointClass;
    private final Class<? extends ComplexQueryOptions<?>> optionsClass;

    <P extends ComplexPoint<?>, O extends ComplexQueryOptions<?>> StandardComplexPointType(Class<P> pointClass, Class<O> optionsClass) {
        this.pointClass = pointClass;
        this.optionsClass = optionsClass;
    }

    @Override
    public Class<? extends ComplexPoint<?>> getPointClass() {
        return pointClass;
    }

    @Override
    public Class<? extends ComplexQueryOptions<?>> getQueryOptionsClass() {
        return optionsClass;
    }
}
