// Stand-in for the host platform: makes the function of an aggregate that carries its own definition.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.sqltags.history.Aggregate;

public interface AggregationFunctionFactory {

    AggregationFunction create(Aggregate aggregate);
}
