/*
 * Describes change-point kinds; StandardChangePointType is its only permitted implementation.
 */
package com.garvozo.historian.common.model.data;

public sealed interface ChangePointType extends
    TemporalPointType
    permits StandardChangePointType {
    /**
     * Narrows the inherited return type to ChangePoint classes only.
     */
    @Override
    Class<? extends ChangePoint<?>> getPointClass();
}
