package com.garvozo.historian.gateway.types.core.questdb;

import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDataColumnType;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Maps historian aggregation types onto QuestDB SQL aggregate functions. Lookups go by the integer
 * identifier, so every constant needs an id no other constant uses.
 */
public enum QuestAggregateFunction implements AggregationType {

    // Aggregates backed by an Ignition AggregationMode take its name and id.
    // see: com.garvozo.ignition.common.sqltags.history.AggregationMode
    COUNT("count", AggregationMode.Count, DataType.Int8),
    LAST("last", AggregationMode.LastValue),
    MINIMUM("min", AggregationMode.Minimum),
    MAXIMUM("max", AggregationMode.Maximum),
    SIMPLE_AVERAGE("avg", AggregationMode.SimpleAverage, DataType.Float8),
    SUM("sum", AggregationMode.Sum),

    // VARIANCE and STANDARD_DEVIATION use the sample variants.
    VARIANCE("var_samp", AggregationMode.Variance, DataType.Float8),
    STANDARD_DEVIATION("stddev_samp", AggregationMode.StdDev, DataType.Float8),

    // Aggregates without an AggregationMode get manually assigned names and ids.
    APPROX_COUNT_DISTINCT("approx_count_distinct", "ApproxCountDistinct", 0x81001010, DataType.Float8),
    COUNT_DISTINCT("count_distinct", "CountDistinct", 0x81001110, DataType.Int8),
    FIRST("first", "First", 0x81001111),
    FIRST_NOT_NULL("first_not_null", "FirstNotNull", 0x81010000),
    LAST_NOT_NULL("last_not_null", "LastNotNull", 0x81010001),

    KSUM("ksum", "KSum", 0x81010010),
    NSUM("nsum", "NSum", 0x81010011, DataType.Float8),
    STANDARD_DEVIATION_POPULATION("stddev_pop", "StdDevPopulation", 0x81010100, DataType.Float8),
    VARIANCE_POPULATION("var_pop", "VariancePopulation", 0x81010101, DataType.Float8);

    private final String questFunction;
    private final String aggregateName;
    private final String aggregateDesc;
    private final int aggregateId;
    /**
     * Null when the function declares no fixed result type, in which case dataType() returns an
     * empty Optional.
     */
    private final DataType dataType;

    /**
     * Keyed by identifier() so that any AggregationType, not only these constants, can be resolved
     * by id.
     */
    private static final Map<Integer, QuestAggregateFunction> AGGREGATES_MAP = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(QuestAggregateFunction::identifier, function -> function));

    /**
     * Holds identifiers rather than constants, so a foreign AggregationType with a matching id
     * also counts as string compatible.
     */
    private static final Set<Integer> STRING_COMPATIBLE_AGGREGATES = Set.of(COUNT.identifier(),
            LAST.identifier(), COUNT_DISTINCT.identifier(), FIRST.identifier(), FIRST_NOT_NULL.identifier(),
            LAST_NOT_NULL.identifier());

    QuestAggregateFunction(String questFunction, Aggregate aggregate) {
        this(questFunction, aggregate.getName(), aggregate.getId(), null);
    }

    QuestAggregateFunction(String questFunction, Aggregate aggregate, @Nullable DataType dataType) {
        this(questFunction, aggregate.getName(), aggregate.getId(), dataType);
    }

    QuestAggregateFunction(String questFunction, String aggregateName, int aggregateId) {
        this(questFunction, aggregateName, aggregateId, null);
    }

    QuestAggregateFunction(String questFunction, String aggregateName, int aggregateId, @Nullable DataType dataType) {
        this.questFunction = questFunction;
        this.aggregateName = aggregateName;
        this.aggregateId = aggregateId;
        // The description is always empty for every constant.
        this.aggregateDesc = "";
        this.dataType = dataType;
    }

    @Override
    public int identifier() {
        return aggregateId;
    }

    public LocalizedString description() {
        return LocalizedString.createRaw(aggregateDesc);
    }

    public Optional<DataType> dataType() {
        return Optional.ofNullable(dataType);
    }

    public String getQuestFunction() {
        return questFunction;
    }

    /**
     * Empty when no constant carries the given identifier.
     */
    public static Optional<QuestAggregateFunction> getQuestAggregate(AggregationType aggregate) {
        return Optional.ofNullable(getQuestAggregate(aggregate.identifier()));
    }

    /**
     * For STRING columns, an incompatible aggregate is replaced by LAST and never comes back
     * empty. For other column types this is a plain id lookup, which may be empty.
     */
    public static Optional<QuestAggregateFunction> getQuestAggregateForType(AggregationType aggregate,
                                                                   QuestDataColumnType columnType) {
        if (columnType == QuestDataColumnType.STRING && !isStringCompatible(aggregate)) {
            // Aggregates that can't work on strings fall back to the last value.
            return Optional.of(LAST);
        }

        return getQuestAggregate(aggregate);
    }

    /**
     * Returns an aggregate for a given ID
     *
     * @param aggregateId the aggregate's ID
     * @return a {@link QuestAggregateFunction} object or null if no aggregate exists for the provided ID
     */
    @Nullable
    public static QuestAggregateFunction getQuestAggregate(int aggregateId) {
        return AGGREGATES_MAP.get(aggregateId);
    }

    /**
     * Returns a collection of all implemented aggregates.
     *
     * @return a collection of all implemented aggregates
     */
    public static Collection<QuestAggregateFunction> getQuestAggregates() {
        // Unmodifiable view whose iteration order is unspecified, so it need not follow
        // declaration order.
        return AGGREGATES_MAP.values();
    }

    /**
     * Checks to see whether or not the given aggregate is compatible with string data types.
     *
     * @param aggregate the aggregate to check
     * @return {@code true} if and only if the given aggregate is compatible with string data types
     */
    public static boolean isStringCompatible(AggregationType aggregate) {
        return STRING_COMPATIBLE_AGGREGATES.contains(aggregate.identifier());
    }

}
