package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.AggregatedPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;

/**
 * A specialized {@link DataPointProcessor} which works with {@link AggregatedPoint} data and pulls subscription information from an
 * {@link AggregatedQueryKey}.
 *
 * @see DataPointProcessor
 */
public non-sealed interface AggregatedPointProcessor extends DataPointProcessor<AggregatedPoint<?, ?>, AggregatedQueryKey> {
}
