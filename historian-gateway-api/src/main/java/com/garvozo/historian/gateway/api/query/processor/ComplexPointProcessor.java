package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.options.ComplexQueryKey;

/**
 * A specialized {@link QueriedPointProcessor} which processes complex point data.
 *
 * @param <P>
 *         The type of complex point to process.
 * @param <K>
 *         The type of complex point key used in configuring point subscriptions.
 */
public interface ComplexPointProcessor<P extends ComplexPoint<?>, K extends ComplexQueryKey<?>> extends QueriedPointProcessor<P, K, ComplexPointType> {
}
