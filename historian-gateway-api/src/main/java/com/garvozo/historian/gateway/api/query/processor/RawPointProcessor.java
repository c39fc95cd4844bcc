package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.options.RawQueryKey;

/**
 * A specialized {@link DataPointProcessor} which works with {@link AtomicPoint} data and pulls subscription information from an
 * {@link RawQueryKey}.
 *
 * @see DataPointProcessor
 */
public non-sealed interface RawPointProcessor extends DataPointProcessor<AtomicPoint<?>, RawQueryKey> {
}
