package com.garvozo.historian.common.model.data;

import com.garvozo.historian.common.model.options.ComplexQueryOptions;

/**
 * Non-sealed, unlike DataPointType and ChangePointType, so new complex types can be added. Both
 * class getters are narrowed to complex points and complex query options.
 */
public non-sealed interface ComplexPointType extends
    QueryablePointType<ComplexPointType>,
    TemporalPointType {

    /**
     * Returns the class of {@link ComplexPoint} this type represents.
     */
    @Override
    Class<? extends ComplexPoint<?>> getPointClass();

    /**
     * If this TypedPoint represents a query options subtype, this returns a class representing that subclass.
     */
    @Override
    Class<? extends ComplexQueryOptions<?>> getQueryOptionsClass();
}
