// Stand-in for the host platform: the aggregation functions by aggregate id, and the factories by
// aggregate class.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.sqltags.history.Aggregate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AggregationFunctionRegistry {

    private static final AggregationFunctionRegistry INSTANCE = new AggregationFunctionRegistry();

    private final Map<Integer, AggregationFunction> functions = new ConcurrentHashMap<>();
    private final Map<Class<?>, AggregationFunctionFactory> factories = new ConcurrentHashMap<>();

    private AggregationFunctionRegistry() {
    }

    public static AggregationFunctionRegistry get() {
        return INSTANCE;
    }

    public void register(Aggregate aggregate, AggregationFunction function) {
        functions.put(aggregate.getId(), function);
    }

    /**
     * Aggregates of the prototype's class get their function from the factory.
     */
    public void register(Aggregate prototype, AggregationFunctionFactory factory) {
        factories.put(prototype.getClass(), factory);
    }

    /**
     * The function for the aggregate, or null when none is known.
     */
    public AggregationFunction getAggregate(Aggregate aggregate) {
        if (aggregate == null) {
            return null;
        }
        AggregationFunctionFactory factory = factories.get(aggregate.getClass());
        return factory != null ? factory.create(aggregate) : functions.get(aggregate.getId());
    }
}
