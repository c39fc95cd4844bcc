package com.garvozo.historian.gateway.types.core.tables;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.TimeWindow;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.DataPointQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.types.core.tables.types.PartitionInfo;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDataColumnType;
import com.garvozo.historian.gateway.types.core.util.SeedResults;
import com.garvozo.ignition.common.FillMode;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Builds the SQL for the datapoints table.
 */
public final class NodeDataPoints {
    public static final String TABLE_NAME = "datapoints";


    static class Columns {
        private Columns() {
        }

        static final String NODE_ID = "node_id";
        static final String VALUE_TIMESTAMP = "value_time";
        /**
         * Value column names come from QuestDataColumnType, so buildSeedColumnExpression can match
         * a seed's column type against them by name.
         */
        static final String LONG_VALUE = QuestDataColumnType.LONG.getColumnName();
        static final String DOUBLE_VALUE = QuestDataColumnType.DOUBLE.getColumnName();
        static final String STRING_VALUE = QuestDataColumnType.STRING.getColumnName();
        static final String TIME_VALUE = QuestDataColumnType.TIMESTAMP.getColumnName();
        static final String QUALITY_CODE = "quality_code";
        static final String QUALITY_LEVEL = "quality_level";
        static final String IS_OBSERVED = "is_observed";
        static final String SNAPSHOT_TIME = "snapshot_time";
    }

    /**
     * With dedup on, each node keeps one row per value_time, and a later write at the same time
     * replaces the earlier one.
     */
    public static final String UPSERT_KEYS = "UPSERT KEYS(%s, %s)"
            .formatted(Columns.NODE_ID, Columns.VALUE_TIMESTAMP);

    private NodeDataPoints() {
    }


    /**
     * value_time is the designated timestamp and therefore the partitioning column.
     */
    public static String tableCreationQuery(QuestDbTableConfiguration tableConfiguration) {
        return """
                CREATE TABLE IF NOT EXISTS "%s" (\
                %s SYMBOL CAPACITY 131072 CACHE INDEX CAPACITY 256, \
                %s TIMESTAMP, \
                %s LONG, \
                %s DOUBLE, \
                %s VARCHAR, \
                %s TIMESTAMP, \
                %s INT, \
                %s BYTE, \
                %s BOOLEAN, \
                %s TIMESTAMP) timestamp(%s) PARTITION BY %s WAL %s
                """.strip().formatted(
                    tableConfiguration.tableName(),
                    Columns.NODE_ID,
                    Columns.VALUE_TIMESTAMP,
                    Columns.LONG_VALUE,
                    Columns.DOUBLE_VALUE,
                    Columns.STRING_VALUE,
                    Columns.TIME_VALUE,
                    Columns.QUALITY_CODE,
                    Columns.QUALITY_LEVEL,
                    Columns.IS_OBSERVED,
                    Columns.SNAPSHOT_TIME,
                    Columns.VALUE_TIMESTAMP,
                    tableConfiguration.partitionInterval(),
                    (tableConfiguration.dedupEnabled() ? ("DEDUP " + UPSERT_KEYS) : ""));
    }

    /**
     * dataColumnString is placed verbatim as the value part of the select list.
     */
    public static String createRawQuery(
            String dataColumnString,
            Collection<UUID> nodeIds,
            RawQueryOptions options,
            String tableName
    ) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT %s, %s, %s, %s "
                .formatted(Columns.NODE_ID, dataColumnString, Columns.VALUE_TIMESTAMP, Columns.QUALITY_CODE));

        coreDataQuery(query, tableName, nodeIds, options);

        // With neither a time range nor a return size, only the newest row per node is returned.
        // Otherwise ascending order makes a LIMIT keep the earliest rows.
        if (options.getTimeRange().isEmpty() && options.getReturnSize().isEmpty()) {
            query.append("LATEST ON %s PARTITION BY %s"
                    .formatted(Columns.VALUE_TIMESTAMP, Columns.NODE_ID));
        } else {
            query.append("ORDER BY %s ASC ".formatted(Columns.VALUE_TIMESTAMP));
        }

        options.getReturnSize().ifPresent(size -> query.append("LIMIT %d".formatted(size)));

        return query.toString();
    }

    public static String createRawSeededQuery(
            String dataColumnString,
            Collection<UUID> nodeIds,
            RawQueryOptions options,
            SeedResults seeds,
            String tableName
    ) {
        StringBuilder sb = new StringBuilder();
        // The outer CAST gives seed rows, whose node ids are string literals, and table rows one
        // shared node-id type.
        sb.append("SELECT CAST(%s AS SYMBOL), %s, %s, %s FROM("
                .formatted(Columns.NODE_ID, dataColumnString, Columns.VALUE_TIMESTAMP, Columns.QUALITY_CODE));

        // Seed rows are unioned in front of the core query, one per node.
        if (options.getTimeRange().isPresent()) {
            // Splitting on commas means dataColumnString must be a list of plain column names.
            List<String> dataColumns = parseDataColumns(dataColumnString);
            // Seeds are added only when a time range exists. Without one, the parentheses hold
            // just the core query.
            seeds.forEach((nodeId, seedValue) -> {
                // Every seed row lists the same columns in the same order as the core select,
                // which UNION requires.
                String columnExpression = buildSeedColumnExpression(seedValue, dataColumns);
                Instant adjustedTimestamp = QuestDbTableUtils.adjustUtcOffset(seedValue.timestamp());
                // The seed time goes in as a microsecond count cast to TIMESTAMP, the unit QuestDB
                // timestamps use.
                sb.append("SELECT '%s' AS %s, %s, CAST(%s AS TIMESTAMP) AS %s, %s AS %s UNION "
                        .formatted(
                                nodeId,
                                Columns.NODE_ID,
                                columnExpression,
                                QuestDbTableUtils.toEpochMicros(adjustedTimestamp),
                                Columns.VALUE_TIMESTAMP,
                                seedValue.quality().getCode(),
                                Columns.QUALITY_CODE));
            });
        }

        sb.append("SELECT %s, %s, %s, %s "
                .formatted(Columns.NODE_ID, dataColumnString, Columns.VALUE_TIMESTAMP, Columns.QUALITY_CODE));

        coreDataQuery(sb, tableName, nodeIds, options);
        // Sorting the whole union places seed rows among the stored rows by time, and LIMIT
        // applies after that sort.
        sb.append(") ORDER BY %s ASC ".formatted(Columns.VALUE_TIMESTAMP));



        options.getReturnSize().ifPresent(size -> sb.append("LIMIT %d".formatted(size)));
        return sb.toString();
    }

    /**
     * Builds one sampled subquery per node and joins them with UNION ALL. Map keys are aggregate
     * expressions and map values are their FILL parameters.
     */
    public static String createAggregatedQuery(
            Map<String, String> dataColumnsWithFillParams,
            Set<UUID> nodeIds,
            AggregatedQueryOptions options,
            String tableName
    ) {
        // QuestDB samples FILL(LINEAR) in windows counted from the epoch and does not start them at
        // FROM. So those rows are sampled moved back by the start's distance from that grid, in
        // milliseconds, and moved forward again; months and years keep the calendar.
        TimeWindow window = options.getTimeWindow();
        long shift = !dataColumnsWithFillParams.containsValue(FillMode.LINEAR.name()) || window.unit().compareTo(ChronoUnit.DAYS) > 0 ? -1
                : options.getTimeRange().map(range -> Math.floorMod(range.startTime().toEpochMilli(), window.toMillis())).orElse(-1L);
        String time = shift < 0 ? Columns.VALUE_TIMESTAMP : "ts";
        // Each expression keeps a column of its own, aggregate0..n in the map's order, which is
        // where the query processor reads the values.
        List<String> expressions = List.copyOf(dataColumnsWithFillParams.keySet());
        String aggregates = IntStream.range(0, expressions.size()).mapToObj(i -> "aggregate" + i).collect(Collectors.joining(", "));
        String aliased = IntStream.range(0, expressions.size()).mapToObj(i -> expressions.get(i) + " aggregate" + i).collect(Collectors.joining(", "));

        // The union is read through one outer symbol cast: a UNION ALL of symbols has no symbol table
        // for the ORDER BY to read node ids through.
        StringBuilder sb = new StringBuilder("SELECT CAST(%s AS SYMBOL), %s, %s FROM (\n"
                .formatted(Columns.NODE_ID, aggregates, Columns.VALUE_TIMESTAMP));
        Iterator<UUID> nodeItr = nodeIds.iterator();
        while (nodeItr.hasNext()) {
            UUID nodeId = nodeItr.next();

            // Each subquery covers a single node, so the node id is emitted as a constant instead
            // of read from the table.
            sb.append("SELECT '%s' %s, %s, %s\n".formatted(nodeId.toString(), Columns.NODE_ID, aggregates,
                    shift < 0 ? Columns.VALUE_TIMESTAMP : "dateadd('T', %d, ts) %s".formatted(shift, Columns.VALUE_TIMESTAMP)));

            sb.append("FROM (SELECT %s, %s\n".formatted(aliased, time));

            if (shift >= 0) {
                sb.append("FROM (SELECT dateadd('T', %d, %s) ts, * ".formatted(-shift, Columns.VALUE_TIMESTAMP));
            }
            coreDataQuery(sb, tableName, Set.of(nodeId), options);
            if (shift >= 0) {
                sb.append(") timestamp(ts) ");
            }

            if (!nodeIds.isEmpty()) {
                options.getTimeRange().ifPresent(timeRange -> {
                    long start = timeRange.startTime().toEpochMilli();
                    long end = timeRange.endTime().toEpochMilli();
                    // SAMPLE BY is added only with a time range, and its FROM/TO bounds come from
                    // that range; moved rows have no FROM/TO, which QuestDB does not take on them.
                    addWindowClause(sb, window, start, end, shift < 0);
                });
            }

            if (!dataColumnsWithFillParams.isEmpty()) {
                // values() iterates in the same order as keySet() of the same map, so each FILL
                // parameter stays paired with its expression.
                sb.append("FILL(").append(String.join(", ", dataColumnsWithFillParams.values())).append(")) ");
            }

            // No UNION ALL follows the last node, and the ORDER BY below sorts the combined
            // result.
            if (nodeItr.hasNext()) {
                sb.append(" UNION ALL ");
            }
        }

        sb.append(") ORDER BY %s ASC".formatted(Columns.VALUE_TIMESTAMP));

        return sb.toString();
    }

    private static List<String> parseDataColumns(String dataColumnString) {
        return Stream.of(dataColumnString.split(","))
                .map(String::trim)
                .toList();
    }

    /**
     * The seed's own value column receives its formatted value, and every other requested column
     * gets null.
     */
    private static String buildSeedColumnExpression(SeedResults.SeedValue seedValue, List<String> dataColumns) {
        QuestDataColumnType valueColumnType = seedValue.columnType();
        String valueColumnName = valueColumnType.getColumnName();

        return dataColumns.stream()
                .map(col -> {
                    if (col.equals(valueColumnName)) {
                        String sqlValue = valueColumnType.formatForSql(seedValue.value());
                        return "%s AS %s".formatted(sqlValue, col);
                    } else {
                        return "null AS %s".formatted(col);
                    }
                })
                .collect(Collectors.joining(", "));
    }

    private static void addWindowClause(StringBuilder sb, TimeWindow window, long start, long end, boolean fromTo) {
        long size = window.size();
        String unit = getSampleByUnit(window.unit());

        // For example, a window of 5 MINUTES produces "SAMPLE BY 5m ".
        sb.append("SAMPLE BY ").append(size).append(unit).append(" ");
        if (!fromTo) {
            return;
        }

        Timestamp from = new Timestamp(QuestDbTableUtils.adjustUtcOffset(start));
        Timestamp to = new Timestamp(QuestDbTableUtils.adjustUtcOffset(end));

        // java.sql.Timestamp prints as yyyy-mm-dd hh:mm:ss.f, which is quoted here as a literal.
        sb.append("FROM '").append(from).append("' ")
                .append("TO '").append(to).append("' ");
    }

    /**
     * Weeks, micros, nanos and any other unit not listed throw IllegalArgumentException.
     */
    private static String getSampleByUnit(ChronoUnit unit) {
        return switch (unit) {
            case MILLIS -> "T";
            case SECONDS -> "s";
            case MINUTES -> "m";
            case HOURS -> "h";
            case DAYS -> "d";
            case MONTHS -> "M";
            case YEARS -> "y";
            default -> throw new IllegalArgumentException("Unsupported time unit for sampling: " + unit);
        };
    }


    /**
     * Appends a base query containing the provided options into a string builder.
     *
     * @param sb the string builder to use
     * @param options the options to use
     * @see NodeDataPoints#createRawQuery(String, Collection, RawQueryOptions, String)
     * @see NodeDataPoints#createRawSeededQuery(String, Collection, RawQueryOptions, SeedResults, String)
     */
    private static void coreDataQuery(
            StringBuilder sb,
            String tableName,
            Collection<UUID> nodeIds,
            DataPointQueryOptions<?> options
    ) {
        // When a time range is present, the date clause is followed by AND, because the node
        // filter always comes next. Every appended part ends in a space so callers can keep
        // appending.
        sb.append("FROM %s WHERE ".formatted(tableName));

        options.getTimeRange().ifPresent(timeRange -> {
            long startTime = timeRange.startTime().toEpochMilli();
            long endTime = timeRange.endTime().toEpochMilli();
            QuestDbTableUtils.appendDateClause(sb, startTime, endTime, Columns.VALUE_TIMESTAMP);
            sb.append("AND ");
        });

        sb.append("%s IN (%s) "
                .formatted(Columns.NODE_ID, nodeIds.stream()
                        .map(uuid -> "'" + uuid + "'")
                        .collect(Collectors.joining(","))));

        int[] qualityLevels = options.getQualityLevelFilter().getAcceptedLevelValues();

        // An empty accepted-level array means no quality filter. For example, levels {1, 2} give
        // "AND (quality_level = 1 OR quality_level = 2) ".
        if (qualityLevels.length > 0) {
            sb.append("AND (%s) ".formatted(Arrays.stream(qualityLevels)
                    .mapToObj(level -> "%s = %s".formatted(Columns.QUALITY_LEVEL, level))
                    .collect(Collectors.joining(" OR "))));
        }

        // Rows flagged as observed are dropped only when the options ask for it.
        if (options.areObservationsExcluded()) {
            sb.append("AND %s = %s "
                    .formatted(Columns.IS_OBSERVED, false));
        }
    }

    /**
     * Produces a query for retrieving seed values before or after the start/end time.
     * The query is made of two parts: one finding the boundary timestamp for each node, and another retrieving
     * the values at that timestamp.
     *
     * @param options the options to use
     * @param nodeIds the node ID's to find values for
     * @param preValue if the query is for the pre-initial value
     * @return a query for retrieving seed values
     */
    public static String createSeedValueQuery(
            DataPointQueryOptions<?> options,
            Collection<UUID> nodeIds,
            String tableName,
            boolean preValue
    ) {
        // Seeds are defined relative to a range, so a query without one throws
        // IllegalArgumentException.
        TimeRange timeRange = options.getTimeRange()
                .orElseThrow(() -> new IllegalArgumentException("Time range must be specified for seed value query"));

        // A pre-value looks back from the start time, and a post-value looks forward from the end
        // time.
        Instant boundaryTimestamp = preValue
                ? timeRange.startTime()
                : timeRange.endTime();

        // Select the value columns we'll retrieve data for.
        String query = "SELECT t1.%s, t1.%s, t1.%s, t1.%s, t1.%s, t1.%s "
                .formatted(
                        Columns.NODE_ID,
                        Columns.VALUE_TIMESTAMP,
                        Columns.LONG_VALUE,
                        Columns.DOUBLE_VALUE,
                        Columns.STRING_VALUE,
                        Columns.TIME_VALUE);

        query += "FROM %s t1 ".formatted(tableName);
        query += "JOIN (%s) t2 ".formatted(timestampExtremaQuery(
                tableName,
                nodeIds,
                boundaryTimestamp,
                preValue));

        // Joining on both node and timestamp returns the rows sitting at each node's boundary
        // time; if several rows share that time, all of them come back.
        query += "ON t1.%s = t2.%s AND t1.%s = t2.%s".formatted(
                Columns.NODE_ID, Columns.NODE_ID,
                Columns.VALUE_TIMESTAMP, Columns.VALUE_TIMESTAMP);

        return query;
    }


    /**
     * Produces a query that selects, for each node ID, the latest timestamp before the boundary timestamp or the
     * earliest timestamp after it.
     *
     * @param tableName the name of the table to query
     * @param nodeIds the node ID's to find values for
     * @param boundaryTimestamp the timestamp to use as a cap of some form
     * @param maximum gets the latest or earliest timestamp
     * @return a query that selects the latest/earliest timestamps for each node ID relative to the boundary timestamp
     */
    private static String timestampExtremaQuery(String tableName, Collection<UUID> nodeIds, Instant boundaryTimestamp, boolean maximum) {
        String valueTimeAggregate = maximum ? "MAX" : "MIN";
        // Strict comparisons mean a value exactly at the boundary is not picked as a seed.
        String valueTimeOperator = maximum ? "<" : ">";

        String query = "SELECT %s, %s(%s) AS %s "
                .formatted(
                        Columns.NODE_ID,
                        valueTimeAggregate,
                        Columns.VALUE_TIMESTAMP,
                        Columns.VALUE_TIMESTAMP);

        query += "FROM %s ".formatted(tableName);
        String nodeIdCondition = "%s IN (%s)".formatted(
                Columns.NODE_ID,
                nodeIds.stream()
                        .map(uuid -> "'" + uuid + "'")
                        .collect(Collectors.joining(",")));

        String boundaryTimestampCondition = "%s %s '%s'".formatted(
                Columns.VALUE_TIMESTAMP,
                valueTimeOperator,
                new Timestamp(QuestDbTableUtils.adjustUtcOffset(boundaryTimestamp.toEpochMilli())));

        query += "WHERE %s AND %s ".formatted(nodeIdCondition, boundaryTimestampCondition);
        // Nodes with no value on the searched side of the boundary produce no group and so get no
        // seed row.
        query += "GROUP BY %s ".formatted(Columns.NODE_ID);

        return query;

    }


    /**
     * DROP deletes the listed partitions. Names are quoted and comma-separated, so p1 and p2
     * become 'p1', 'p2'.
     */
    public static String prunePartitionsQuery(String tableName, List<PartitionInfo> partitions) {
        return "ALTER TABLE \"%s\" DROP PARTITION LIST %s;"
                .formatted(tableName, buildPartitionNameList(partitions));
    }

    /**
     * DETACH takes the listed partitions out of the table without deleting their data, unlike
     * DROP.
     */
    public static String detachPartitionsQuery(String tableName, List<PartitionInfo> partitions) {
        return "ALTER TABLE \"%s\" DETACH PARTITION LIST %s;"
                .formatted(tableName, buildPartitionNameList(partitions));
    }

    private static String buildPartitionNameList(List<PartitionInfo> partitions) {
        return partitions.stream()
                .map(PartitionInfo::name)
                .map(name -> "'" + name + "'")
                .collect(Collectors.joining(", "));
    }
}
