package com.garvozo.historian.common.model.data;

/**
 * Defines the common structure of all Historian point types.
 *
 * @see TemporalPoint
 */
public sealed interface TemporalPointType permits ChangePointType, ComplexPointType, DataPointType {

    /**
     * The {@link TemporalPoint} implementation class that is represented by this {@link TemporalPointType}.
     *
     * @return the {@link Class} of the {@link TemporalPoint} implementation that is represented by this
     * {@link TemporalPointType}.
     */
    Class<? extends TemporalPoint<?, ?>> getPointClass();
}
