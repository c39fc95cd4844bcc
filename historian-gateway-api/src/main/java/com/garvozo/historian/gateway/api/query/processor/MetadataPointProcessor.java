package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.options.MetadataQueryKey;

/**
 * A specialized {@link ComplexPointProcessor} which works with {@link MetadataPoint} data and pulls subscription information from an
 * {@link MetadataQueryKey}.
 *
 * @see ComplexPointProcessor
 */
public interface MetadataPointProcessor extends ComplexPointProcessor<MetadataPoint, MetadataQueryKey> {
}
