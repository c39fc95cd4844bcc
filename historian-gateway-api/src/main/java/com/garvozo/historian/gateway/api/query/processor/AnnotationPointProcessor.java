package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;

/**
 * A specialized {@link ComplexPointProcessor} which works with {@link AnnotationPoint} data and pulls subscription information from an
 * {@link AnnotationQueryKey}.
 *
 * @see ComplexPointProcessor
 */
public interface AnnotationPointProcessor extends ComplexPointProcessor<AnnotationPoint, AnnotationQueryKey> {
}
