/*
 * Builds QuestDB SQL execution contexts and maps historian query keys onto the SQL columns a query
 * must select. mapColumns sends raw keys to mapRawColumns and aggregate keys to
 * mapAggregateColumns. Both check each key's node and report a rejected key to the processor's
 * onKeyFailure with Bad_NotFound, then drop it. Accepted keys get a column through
 * addColumnToContext, which gives keys with the same column name one shared result index. The
 * aggregate path also picks a fill mode for each column, and both paths return a Result holding
 * the key-to-index map, node ids, ordered columns and fill parameters.
 */
package com.garvozo.historian.gateway.types.core.util;

import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.DataPointQueryKey;
import com.garvozo.historian.gateway.api.query.processor.DataPointProcessor;
import com.garvozo.historian.gateway.types.core.model.CoreHistoricalNode;
import com.garvozo.historian.gateway.types.core.questdb.QuestAggregateFunction;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDataColumnType;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;

import io.questdb.cairo.CairoEngine;
import io.questdb.cairo.SecurityContext;
import io.questdb.cairo.security.AllowAllSecurityContext;
import io.questdb.cairo.security.ReadOnlySecurityContext;
import io.questdb.cairo.sql.BindVariableService;
import io.questdb.griffin.SqlExecutionContext;
import io.questdb.griffin.SqlExecutionContextImpl;
import io.questdb.griffin.engine.functions.bind.BindVariableServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class QueryUtils {

    private QueryUtils() {}

    /**
     * Creates a SqlExecutionContext for QuestDB queries.
     * When readOnlyContext is true, uses a ReadOnlySecurityContext appropriate for
     * read-only database connections.
     *
     * @param engine The CairoEngine instance
     * @param readOnlyContext Whether to create a read-only context
     * @return A configured SqlExecutionContext
     */
    public static SqlExecutionContext createExecutionContext(CairoEngine engine, boolean readOnlyContext) {
        // Read-only requests get ReadOnlySecurityContext; otherwise the context may run any
        // statement under AllowAllSecurityContext.
        SecurityContext securityContext = readOnlyContext ? ReadOnlySecurityContext.INSTANCE : AllowAllSecurityContext.INSTANCE;

        // Each context gets its own bind variable service built from the engine configuration, so
        // bound parameters are not shared between contexts.
        BindVariableService bindVariableService = new BindVariableServiceImpl(engine.getConfiguration());

        SqlExecutionContextImpl ctx = new SqlExecutionContextImpl(engine, 1)
            .with(securityContext, bindVariableService);

        // Sets the context's current time before it is handed out, so time-dependent SQL evaluated
        // through it has a reference instant.
        ctx.initNow();

        return ctx;
    }

    /**
     * Callers choose the path with isAggregate; the raw path returns an empty fill-parameter map.
     */
    public static <K extends DataPointQueryKey, P extends DataPoint<?>> ColumnMapping.Result<K> mapColumns(
        Map<K, CoreHistoricalNode> definitionsMap,
        DataPointProcessor<P, K> handler,
        boolean isAggregate)
    {
        return isAggregate
            ? ColumnMapping.mapAggregateColumns(definitionsMap, handler)
            : ColumnMapping.mapRawColumns(definitionsMap, handler);
    }

    public static class ColumnMapping {
        private ColumnMapping() {}

        /**
         * Aggregations named here always get FillMode.NULL in getFillMode unless the column is
         * STRING, which is checked first and wins.
         */
        private static final Set<String> neverInterpolateModes = Set.of(
            AggregationMode.Count.getName(),
            AggregationMode.StdDev.getName(),
            AggregationMode.Variance.getName()
        );

        /**
         * columnIndexMap gives each accepted key its position in columnsToQuery;
         * columnsToQueryWithFillParams maps a column name to a FillMode name.
         */
        public record Result<K extends  DataPointQueryKey>(
            Map<K, Integer> columnIndexMap,
            Set<UUID> nodeIdsToQuery,
            List<String> columnsToQuery,
            Map<String, String> columnsToQueryWithFillParams
        ) {}

        /**
         * Mutable accumulator for a single mapping pass; columnIndex always equals the number of
         * distinct columns added so far.
         */
        private static class MappingContext<K extends DataPointQueryKey> {
            final Map<K, Integer> columnIndexMap = new HashMap<>();
            final List<String> columns = new ArrayList<>();
            final Set<UUID> nodeIds = new HashSet<>();
            final Map<String, String> fillParams = new LinkedHashMap<>();
            final AtomicInteger columnIndex = new AtomicInteger(0);
        }

        private static <K extends DataPointQueryKey, P extends DataPoint<?>> Result<K> mapRawColumns(
            Map<K, CoreHistoricalNode> definitionsMap,
            DataPointProcessor<P, K> processor)
        {
            MappingContext<K> mappingContext = new MappingContext<>();

            // The filter has a side effect: a failing key is reported to the processor before it
            // is dropped.
            definitionsMap.entrySet().stream()
                .filter(entry -> validateColumnType(entry.getValue(), entry.getKey(), processor))
                .forEach(entry -> {
                    K key = entry.getKey();
                    CoreHistoricalNode node = entry.getValue();

                    // Cannot throw here, because validateColumnType has already dropped entries
                    // whose column type is empty.
                    QuestDataColumnType columnType = node.columnType()
                        .orElseThrow(() -> new IllegalArgumentException("Column type not defined!"));

                    String columnName = columnType.getColumnName();
                    // Raw columns are named only by column type, so keys whose nodes have the same
                    // type share one column index.
                    addColumnToContext(mappingContext, key, columnName);

                    // A set, so a node referenced by several keys is queried once.
                    mappingContext.nodeIds.add(node.nodeId());
                });

            return new Result<>(
                mappingContext.columnIndexMap,
                mappingContext.nodeIds,
                mappingContext.columns,
                Collections.emptyMap()
            );
        }

        private static <K extends DataPointQueryKey, P extends DataPoint<?>> Result<K> mapAggregateColumns(
            Map<K, CoreHistoricalNode> keyMap,
            DataPointProcessor<P, K> processor)
        {
            MappingContext<K> mappingContext = new MappingContext<>();

            // Filters run in order per entry, so a key with a bad column type is reported once and
            // never reaches the aggregate-function check.
            keyMap.entrySet().stream()
                .filter(entry -> validateColumnType(entry.getValue(), entry.getKey(), processor))
                .filter(entry -> validateAggregateFunction(entry.getKey(), processor))
                .forEach(entry -> {
                    K key = entry.getKey();
                    CoreHistoricalNode node = entry.getValue();

                    QuestDataColumnType columnType = node.columnType()
                        .orElseThrow(() -> new IllegalArgumentException("Column type not defined!"));


                    // Always true at this point, since validateAggregateFunction accepts only
                    // AggregatedQueryKey instances.
                    if (key instanceof AggregatedQueryKey aggKey) {
                        String columnName = buildAggregateColumnName(aggKey, columnType);
                        FillMode fillMode = getFillMode(aggKey, node);

                        addColumnToContext(mappingContext, key, columnName);

                        // Keyed by column name, so if two keys share a column, the later key's
                        // fill mode replaces the earlier one while the column keeps its first
                        // insertion position.
                        mappingContext.fillParams.put(columnName, fillMode.name());

                        mappingContext.nodeIds.add(node.nodeId());
                    }
                });

            return new Result<>(
                mappingContext.columnIndexMap,
                mappingContext.nodeIds,
                mappingContext.columns,
                mappingContext.fillParams
            );
        }

        /**
         * Passes only when the node has a column type other than NOT_DEFINED; an empty or
         * NOT_DEFINED type is reported as Bad_NotFound.
         */
        private static <K extends DataPointQueryKey, P extends DataPoint<?>> boolean validateColumnType(
            CoreHistoricalNode node,
            K key,
            DataPointProcessor<P, K> processor)
        {
            return node.columnType()
                .filter(type -> !type.equals(QuestDataColumnType.NOT_DEFINED))
                .map(type -> true)
                .orElseGet(() -> {
                    processor.onKeyFailure(key, QualityCode.Bad_NotFound);
                    return false;
                });
        }

        /**
         * Rejects a non-aggregate key, and rejects an aggregate key whose aggregation type has no
         * QuestDB aggregate; both are reported as Bad_NotFound.
         */
        private static <K extends DataPointQueryKey, P extends DataPoint<?>> boolean validateAggregateFunction(
            K key, DataPointProcessor<P, K> processor)
        {
            if (key instanceof AggregatedQueryKey aggKey) {
                if (!QuestAggregateFunction.getQuestAggregate(aggKey.aggregationType()).isEmpty()) {
                    return true;
                }
            }

            processor.onKeyFailure(key, QualityCode.Bad_NotFound);
            return false;
        }

        /**
         * Precedence is STRING column → PREV, then never-interpolate aggregation → NULL, then
         * DERIVED → resolved from node metadata, else the key's own fill mode. Example: a DOUBLE
         * column with Count and DERIVED gives NULL.
         */
        private static FillMode getFillMode(AggregatedQueryKey key, CoreHistoricalNode node) {
            FillMode fillMode = key.fillMode();
            String aggMode = key.aggregationType().name();

            if (node.columnType().filter(t -> t.equals(QuestDataColumnType.STRING)).isPresent()) {
                fillMode = FillMode.PREV;
            } else if (neverInterpolateModes.contains(aggMode)) {
                fillMode = FillMode.NULL;
            } else if (FillMode.DERIVED.equals(fillMode)) {
                fillMode = getFillModeFromDerived(node);
            }

            return fillMode;
        }

        /**
         * With metadata that sets HistoricalDeadbandStyle, the style decides the mode. If metadata
         * is absent, or the property is null (the lambda returns null, which Optional.map turns
         * into empty), orElseGet falls back to the column type.
         */
        private static FillMode getFillModeFromDerived(CoreHistoricalNode node) {
            return node.metadata()
                .map(meta -> {
                        InterpolationMode interpolationMode =
                            meta.value().get(TagHistoryProps.HistoricalDeadbandStyle);

                        if (interpolationMode == null) {
                            return null;
                        }

                        return interpolationToFillMode(
                            interpolationMode,
                            () -> getFillModeFromColumnType(node)
                        );
                    }
                ).orElseGet(() -> getFillModeFromColumnType(node));
        }

        /**
         * Null and Auto both defer to the supplier; Discrete holds the previous value and every
         * analog style interpolates linearly.
         */
        public static FillMode interpolationToFillMode(
            InterpolationMode interpolationMode,
            Supplier<FillMode> autoInterpolationModeSupplier)
        {
            if (interpolationMode == null) {
                return autoInterpolationModeSupplier.get();
            }

            return switch (interpolationMode) {
                case Auto -> autoInterpolationModeSupplier.get();
                case Discrete -> FillMode.PREV;
                case Analog, Analog_Deadband, Analog_Compressed -> FillMode.LINEAR;
            };
        }

        /**
         * Only DOUBLE columns interpolate; every other type repeats the previous value. Example:
         * Auto on a STRING-typed node yields PREV.
         */
        private static FillMode getFillModeFromColumnType(CoreHistoricalNode node) {
            QuestDataColumnType columnType = node.columnType()
                .orElseThrow(() -> new IllegalArgumentException("Column type not defined!"));
            return columnType.equals(QuestDataColumnType.DOUBLE) ? FillMode.LINEAR : FillMode.PREV;
        }

        /**
         * The counter advances only for a new name, so a key's index is the column's position in
         * the list. Example: with columns [a], a key mapping to a gets 0 and a key mapping to b
         * gets 1.
         */
        private static <K extends DataPointQueryKey> void addColumnToContext(
            MappingContext<K> context, K key, String columnName)
        {
            if (!context.columns.contains(columnName)) {
                context.columns.add(columnName);
                context.columnIndexMap.put(key, context.columnIndex.getAndIncrement());
            } else {
                int existingIndex = context.columns.indexOf(columnName);
                context.columnIndexMap.put(key, existingIndex);
            }
        }

        /**
         * Throws IllegalArgumentException when no QuestDB function exists for this aggregation and
         * column type pair, a stricter check than validateAggregateFunction, which looks only at
         * the aggregation type.
         */
        private static String buildAggregateColumnName(AggregatedQueryKey aggKey, QuestDataColumnType columnType) {
            String questFunction = QuestAggregateFunction.getQuestAggregateForType(aggKey.aggregationType(), columnType)
                .map(QuestAggregateFunction::getQuestFunction)
                .orElseThrow(() -> new IllegalArgumentException("AggregationType not specified!"));

            // The column expression wraps the column name in the function call, e.g. function f on
            // column c gives "f(c)".
            return String.format("%s(%s)", questFunction, columnType.getColumnName());
        }
    }
}
