/*
 * Turns rows of a QuestDB result set into historian data points and hands them to a
 * DataPointProcessor. ProcessingContext.from runs once per query. It groups query keys by node id
 * and works out each key's value, timestamp and quality positions and its column type.
 * processRecord then reads the node id from column 0 of each row and finds that node's columns.
 * For each column it extracts the value, builds an atomic or aggregated point, checks the point's
 * kind and passes it to the handler. The assumed row layout is node id, then the value columns,
 * then timestamp, then quality.
 */
package com.garvozo.historian.gateway.types.core.util;

import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.historian.common.model.data.AggregatedDataPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.DataPointQueryKey;
import com.garvozo.historian.gateway.api.query.processor.DataPointProcessor;
import com.garvozo.historian.gateway.types.core.model.CoreHistoricalNode;
import com.garvozo.historian.gateway.types.core.questdb.QuestAggregateFunction;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDataColumnType;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;

import io.questdb.cairo.sql.Record;
import io.questdb.std.str.Utf8Sequence;
import io.questdb.std.str.Utf8s;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public final class QueryProcessor {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private QueryProcessor() {
    }

    public record NodeColumns<K extends DataPointQueryKey>(
        CoreHistoricalNode node,
        List<ColumnMetadata<K>> columns
    ) {
    }

    /**
     * Result-set positions for one query key; a present aggregationType means the key yields
     * aggregated points.
     */
    public record ColumnMetadata<K extends DataPointQueryKey>(
        K key,
        QuestDataColumnType columnType,
        int valueIndex,
        int timestampIndex,
        int qualityIndex,
        Optional<AggregationType> aggregationType
    ) {
        /**
         * Accepts a nullable aggregation type and wraps it, so null means a regular point.
         */
        public ColumnMetadata(K definition, QuestDataColumnType columnType, int valueIndex, int timestampIndex,
                              int qualityIndex, @Nullable AggregationType aggregationType) {
            this(definition, columnType, valueIndex, timestampIndex, qualityIndex, Optional.ofNullable(aggregationType));
        }
    }

    public record ProcessingContext<K extends DataPointQueryKey>(
        Map<UUID, NodeColumns<K>> nodeColumnMap
    ) {
        public static <K extends DataPointQueryKey> ProcessingContext<K> from(
            Map<K, CoreHistoricalNode> definitionMap,
            Map<K, Integer> columnIndexMap
        ) {
            // Column 0 holds the node id, so every other position is shifted by one.
            final int baseIndex = 1; // For nodeId column
            // Counts distinct indices because several keys may share a value column; indices {0,
            // 1, 1} give 2, which puts timestamp and quality right after the last value column.
            final int columnCount = (int) columnIndexMap.values()
                .stream()
                .distinct()
                .count();

            // Keys are grouped by node id, so each node gets one NodeColumns holding all of its
            // keys.
            Map<UUID, NodeColumns<K>> nodeColumnsMap = definitionMap.entrySet().stream()
                .collect(Collectors.groupingBy(
                    entry -> entry.getValue().nodeId(),
                    Collectors.collectingAndThen(
                        Collectors.toList(),
                        entries -> {
                            // Every entry in the group shares this node id, so the first entry's
                            // node is used for the whole group.
                            Map.Entry<K, CoreHistoricalNode> firstEntry = entries.get(0);
                            CoreHistoricalNode node = firstEntry.getValue();

                            List<ColumnMetadata<K>> columns = entries.stream()
                                .map(entry -> {
                                    K key = entry.getKey();

                                    // Determine the column type for this key
                                    QuestDataColumnType columnType = determineColumnType(key, node);

                                    // Calculate indices based on the unique column index
                                    Integer valueIndex = columnIndexMap.get(key);

                                    // With columnCount 2 and valueIndex 1: value at 2, timestamp
                                    // at 3, quality at 4. Every key must have an entry in
                                    // columnIndexMap, or unboxing the missing index throws
                                    // NullPointerException.
                                    return new ColumnMetadata<>(
                                        key,
                                        columnType,
                                        baseIndex + valueIndex,     // Map to position in result set
                                        baseIndex + columnCount,       // Timestamp index
                                        baseIndex + columnCount + 1,   // Quality index
                                        (key instanceof AggregatedQueryKey aggDef
                                            ? aggDef.aggregationType() : null)
                                    );
                                })
                                .toList();

                            return new NodeColumns<>(node, columns);
                        }
                    )
                ));

            return new ProcessingContext<>(nodeColumnsMap);
        }
    }

    /**
     * The stored timestamp is in microseconds; dividing by 1000 gives milliseconds and drops the
     * sub-millisecond part, e.g. 1500999 becomes 1500.
     */
    private static <K extends DataPointQueryKey, P extends TemporalPoint<?, ?>> P createDataPoint(
        Record tableRecord,
        ColumnMetadata<K> column,
        QualifiedPath nodePath) {

        Object value = extractValue(tableRecord, column.columnType(), column.valueIndex());
        java.time.Instant timestamp =
            Instant.ofEpochMilli(tableRecord.getTimestamp(column.timestampIndex()) / 1000);

        // Only regular points read the quality column, converting its int through
        // getQualityFromUserCode; aggregated points never touch it.
        return (P) column.aggregationType()
            .map(aggType -> createAggregatedPoint(value, timestamp, nodePath, aggType))
            .orElseGet(() -> createRegularPoint(
                value,
                QualityCode.getQualityFromUserCode(tableRecord.getInt(column.qualityIndex())),
                timestamp,
                nodePath
            ));

    }

    private static <P extends TemporalPoint<?, ?>> P createRegularPoint(Object value, QualityCode qualityCode,
                                                                        java.time.Instant timestamp,
                                                                        QualifiedPath nodePath) {
        return (P) DataPointFactory.createAtomicPoint(value, qualityCode, timestamp, nodePath);
    }

    /**
     * Wraps an atomic point built with Good quality, since aggregated rows supply no quality of
     * their own.
     */
    private static <P extends TemporalPoint<?, ?>> P createAggregatedPoint(
        Object value,
        java.time.Instant timestamp,
        QualifiedPath nodePath,
        AggregationType aggregationType) {

        // First create the base point
        TemporalPoint<?, ?> basePoint = createRegularPoint(value, QualityCode.Good, timestamp, nodePath);

        //noinspection unchecked
        return (P) DataPointFactory.createAggregatedPoint(
            (AtomicPoint<?>) basePoint,
            aggregationType
        );
    }

    /**
     * Called once per row. Column 0 must be a symbol holding a UUID string; a malformed one makes
     * UUID.fromString throw to the caller. A node missing from the context is logged as a warning
     * and the row is skipped.
     */
    public static <K extends DataPointQueryKey, P extends DataPoint<?>> void processRecord(
        Record tableRecord,
        ProcessingContext<K> context,
        DataPointProcessor<P, K> handler,
        LoggerEx logger) {

        CharSequence nodeIdSym = tableRecord.getSymA(0);
        UUID nodeId = UUID.fromString(nodeIdSym.toString());

        NodeColumns<K> nodeColumns = context.nodeColumnMap().get(nodeId);
        if (nodeColumns == null) {
            logger.warnf("No columns found for node: %s", nodeId);
            return;
        }

        processNodeColumns(tableRecord, nodeColumns, handler, logger);
    }

    private static <K extends DataPointQueryKey, P extends DataPoint<?>> void processNodeColumns(
        Record tableRecord,
        NodeColumns<K> nodeColumns,
        DataPointProcessor<P, K> handler,
        LoggerEx logger) {

        QualifiedPath nodePath = nodeColumns.node().source();

        // Columns are handled in the order the context built them.
        for (ColumnMetadata<K> column : nodeColumns.columns()) {
            try {
                P point = createDataPoint(tableRecord, column, nodePath);
                // Checking before the handler call keeps a point of the wrong kind from ever being
                // delivered.
                validatePointType(point, column);
                handler.onPointAvailable(column.key, point);
                logPoint(point, nodePath, logger);
            } catch (Exception e) {
                logger.errorf("Error processing column for node: %s", nodePath, e);
                handler.onError(e);
                return;
            }
        }
    }

    private static <K extends DataPointQueryKey> void validatePointType(
        TemporalPoint<?, ?> point,
        ColumnMetadata<K> column) {

        // Aggregated columns must give AggregatedDataPoint and regular columns must not; any
        // mismatch throws, which processNodeColumns reports as an error.
        boolean isAggregated = point instanceof AggregatedDataPoint;
        boolean shouldBeAggregated = column.aggregationType().isPresent();

        if (isAggregated != shouldBeAggregated) {
            throw new IllegalStateException(
                "Point type mismatch. Expected " +
                    (shouldBeAggregated ? "aggregated" : "regular") +
                    " point but got " +
                    (isAggregated ? "aggregated" : "regular")
            );
        }
    }

    /**
     * For aggregated keys, the aggregate function's result type decides the column. An aggregate
     * whose data type has the Integer class is read as LONG, whatever the node stores. The node's
     * own type is the fallback, and a node with none throws.
     */
    private static QuestDataColumnType determineColumnType(DataPointQueryKey key, CoreHistoricalNode node) {
        if (key instanceof AggregatedQueryKey aggKey) {
            Optional<QuestAggregateFunction> aggregateOpt = QuestAggregateFunction.getQuestAggregateForType(aggKey.aggregationType(),
                node.columnType().orElse(QuestDataColumnType.NOT_DEFINED));
            return aggregateOpt
                .flatMap(QuestAggregateFunction::dataType)
                .map(DataType::getTypeClass)
                .map(QuestDataColumnType::getColumnFromDataTypeClass)
                .orElseGet(() -> node.columnType()
                    .orElseThrow(() -> new IllegalStateException(
                        "No column type available for node: " + node.nodeId()))
                );
        } else {
            return node.columnType()
                .orElseThrow(() -> new IllegalStateException(
                    "No column type available for node: " + node.nodeId()));
        }
    }

    @Nullable
    public static Object extractValue(Record tableRecord, QuestDataColumnType columnType, int valueIndex) {
        // Long.MIN_VALUE in long and timestamp columns, and NaN or infinite doubles, come back as
        // null rather than as numbers.
        return switch (columnType) {
            case STRING -> {
                Utf8Sequence utf8Seq = tableRecord.getVarcharA(valueIndex);
                yield utf8Seq == null
                    ? null
                    : Utf8s.stringFromUtf8Bytes(utf8Seq);
            }
            case LONG -> {
                long value = tableRecord.getLong(valueIndex);
                yield value == Long.MIN_VALUE ? null : value;
            }
            case TIMESTAMP -> {
                long timestamp = tableRecord.getTimestamp(valueIndex);
                // Microseconds are divided by 1000 because Date takes milliseconds.
                yield timestamp == Long.MIN_VALUE ? null : new Date(timestamp / 1000);
            }
            case DOUBLE -> {
                double value = tableRecord.getDouble(valueIndex);
                yield Double.isNaN(value) || Double.isInfinite(value) ? null : value;
            }
            // Only NOT_DEFINED reaches here; it has no value column to read.
            default -> throw new IllegalStateException("Unexpected value: " + columnType);
        };
    }

    private static void logPoint(TemporalPoint<?, ?> point, QualifiedPath nodePath, LoggerEx logger) {
        // Aggregated points also log their aggregation type; both branches log at trace level
        // only.
        if (point instanceof AggregatedDataPoint<?, ?> aggPoint) {
            logger.tracef("Loaded aggregated point for '%s': %s [%s] (%s)",
                nodePath, point.value(), aggPoint.timestamp(), aggPoint.aggregationType());
        } else {
            logger.tracef("Loaded point for '%s': %s [%s]",
                nodePath, point.value(), point.timestamp());
        }
    }

}
