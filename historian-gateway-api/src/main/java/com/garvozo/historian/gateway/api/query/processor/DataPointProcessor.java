package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.options.DataPointQueryKey;

/**
 * A specialized {@link QueriedPointProcessor} which processes time series data.
 *
 * @param <P>
 *         The type of data point to process.
 * @param <K>
 *         The type of data point key used in configuring point subscriptions.
 */
public sealed interface DataPointProcessor<P extends DataPoint<?>, K extends DataPointQueryKey> extends QueriedPointProcessor<P, K, DataPointType>
	permits AggregatedPointProcessor, RawPointProcessor {
}
