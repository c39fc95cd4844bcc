package com.garvozo.historian.gateway.types.core.tables;

import com.garvozo.historian.common.model.options.MetadataQueryOptions;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * SQL constants for the metadata extension table in QuestDB
 */
public final class NodeMetadata {
    private NodeMetadata() {}

    //Table Name
    public static final String TABLE_NAME = "metadata";

    //Columns
    static class Columns {
        private Columns() {}
        static final String NODE_ID = "node_id";
        static final String METADATA = "metadata";

        static final String TIMESTAMP = "timestamp";
    }

    // Dedup upsert keys for metadata table
    public static final String UPSERT_KEYS = "UPSERT KEYS(%s, %s)".formatted(NodeMetadata.Columns.NODE_ID, NodeMetadata.Columns.TIMESTAMP);

    /**
     * Generates a CREATE TABLE query for metadata with the specified partition interval
     *
     * @param tableConfig The configuration of the metadata table
     * @return A formatted SQL query string for creating the metadata table
     */
    public static String tableCreationQuery(QuestDbTableConfiguration tableConfig) {
        // Unlike the definitions table, DEDUP is added only when dedupEnabled. Otherwise the last
        // argument is empty and the statement ends after WAL.
        return """
            CREATE TABLE IF NOT EXISTS "%s" (%s SYMBOL CAPACITY 131072 CACHE INDEX CAPACITY 256, %s VARCHAR, %s TIMESTAMP) timestamp(%s) PARTITION BY %s WAL %s
            """.strip()
            .formatted(
                tableConfig.tableName(),
                NodeMetadata.Columns.NODE_ID,
                NodeMetadata.Columns.METADATA,
                NodeMetadata.Columns.TIMESTAMP,
                NodeMetadata.Columns.TIMESTAMP,
                tableConfig.partitionInterval(),
                // Add DEDUP UPSERT KEYS if enabled
                tableConfig.dedupEnabled() ? "DEDUP " + NodeMetadata.UPSERT_KEYS : ""
            );
    }

    /**
     * Constructs a query to get metadata information for specified nodes.
     * Can return metadata results in three modes:
     * 1. Latest metadata for each node (when no time range or return size specified)
     * 2. All metadata within a specified time range
     * 3. Limited number of metadata records, optionally within a time range
     *
     * @param metadataTableName The name of the table containing metadata
     * @param nodeIds The IDs of nodes to retrieve metadata for
     * @param options QueryOptions with time range and return size
     * @return A formatted SQL query string for retrieving metadata
     */
    public static String createMetadataQuery(String metadataTableName, Collection<UUID> nodeIds, MetadataQueryOptions options) {
        // Node ids are inlined as lower-case quoted literals joined by OR, and null ids are
        // dropped. The collection needs at least one non-null id for the node condition to hold
        // any term.
        var sb = new StringBuilder();

        sb.append("SELECT %s, %s, %s ".formatted(
            Columns.NODE_ID,
            Columns.METADATA,
            Columns.TIMESTAMP
        ));

        sb.append("FROM %s ".formatted(metadataTableName));
        sb.append("WHERE ");

        // Add node ID filter
        sb.append("(%s) ".formatted(
            nodeIds.stream()
                .filter(Objects::nonNull)
                .map(nodeId -> "(%s = '%s')".formatted(Columns.NODE_ID, nodeId.toString().toLowerCase()))
                .collect(Collectors.joining(" OR "))
        ));

        // Add time range filter if provided
        options.getTimeRange().ifPresent(timeRange -> {
            // AND is needed because the node filter is always written first. An end instant at or
            // before the epoch leaves the range open-ended.
            sb.append("AND ");
            long startTime = timeRange.startTime().toEpochMilli();
            long endTime = timeRange.endTime().toEpochMilli();
            QuestDbTableUtils.appendDateClause(sb, startTime, endTime, Columns.TIMESTAMP);
        });

        // Handle the retrieval method based on the specified options
        boolean getLatest = options.getTimeRange().isEmpty() &&
                          options.getReturnSize().isEmpty();

        // Latest-per-node applies only when both the time range and the return size are absent. A
        // time range alone returns every row in range, ascending, with no limit.
        if (getLatest) {
            // Get just the latest metadata for each node
            sb.append("LATEST ON %s PARTITION BY %s".formatted(
                Columns.TIMESTAMP,
                Columns.NODE_ID
            ));
        } else {
            // Get metadata ordered by timestamp, optionally limited in size
            sb.append("ORDER BY %s ASC ".formatted(Columns.TIMESTAMP));

            // Add LIMIT clause if a return size is specified
            options.getReturnSize().ifPresent(size -> sb.append("LIMIT %d".formatted(size)));
        }

        return sb.toString();
    }

    /**
     * Generate a query to find the latest metadata values per node ID set
     *
     * Will find the most recent metadata for the full set of nodeIds
     *
     * @param metadataTableName The name of the table containing metadata
     * @param nodeIds The IDs of nodes to retrieve metadata for
     * @return A formatted SQL query string for retrieving the latest metadata for a set of nodeIds
     */
    public static String retrieveMetadataByLatest(String metadataTableName, Collection<UUID> nodeIds) {
        // Ids are inlined without filtering nulls. UUID.toString already yields lower-case hex, so
        // this matches the values written by createMetadataQuery.
        final String storageIdItems = nodeIds.stream()
            .map(nodeId -> Columns.NODE_ID + " = '" + nodeId + "'")
            .collect(Collectors.joining(" OR "));

        return "SELECT %s, %s, %s FROM %s WHERE (%s) LATEST ON %s PARTITION BY %s".formatted(
            Columns.NODE_ID,
            Columns.METADATA,
            Columns.TIMESTAMP,
            metadataTableName,
            storageIdItems,
            Columns.TIMESTAMP,
            Columns.NODE_ID
        );
    }
}
