/*
 * Base for the aggregation functions here; NO_DATA is a one-element result holding a stale value,
 * returned by subclasses while a block is still open.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;

/**
 * Implements any functionality common to aggregation functions.
 */
public abstract class AbstractAggregationFunction implements AggregationFunction {

    public static final QualifiedValue[] NO_DATA = new QualifiedValue[]{QualifiedValue.STALE.derive()};

}
