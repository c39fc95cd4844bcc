package com.garvozo.historian.common.model.data;

/**
 * Representation of a time-series datatype which can't be translated to a single atomic datatype.
 *
 * @param <V> the type of value wrapped by this temporal point.
 */
public non-sealed interface ComplexPoint<V> extends
    TemporalPoint<V, ComplexPointType> {
    /**
     * {@inheritDoc}
     *
     * <p>The ComplexPoint type identifier is {@link StandardComplexPointType#GENERIC}.
     */
    @Override
    default ComplexPointType type() {
        // The interface is non-sealed, so complex point types may be added freely. AnnotationPoint
        // overrides this default to return ANNOTATION.
        return StandardComplexPointType.GENERIC;
    }
}
