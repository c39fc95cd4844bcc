package com.garvozo.historian.gateway.types.core.tables;

/**
 * SQL Constants for the definitions table within QuestDB
 */
public final class NodeDefinitions {
    private NodeDefinitions() {}
    
    //Table Name
    public static final String TABLE_NAME = "definitions";

    //Columns
    static class Columns {
        private Columns() {}

        public static final String NODE_ID = "node_id";
        public static final String SOURCE = "source";
        public static final String DATA_TYPE = "data_type";
        public static final String CREATED_AT = "created_at";
        public static final String RETIRED_AT = "retired_at";
    }

    /**
     * Generates a CREATE TABLE query for definitions with the specified partition interval
     *
     * @param tableConfiguration The configuration of the definitions table
     * @return A formatted SQL query string for creating the definitions table
     */
    public static String tableCreationQuery(QuestDbTableConfiguration tableConfiguration) {
        // created_at is the designated timestamp, and the dedup keys are (node_id, created_at), so
        // rewriting a node with the same created_at replaces that row instead of adding one. The
        // ten arguments fill the placeholders by position, so the order must match the template.
        return """
            CREATE TABLE IF NOT EXISTS "%s" (%s SYMBOL CAPACITY 131072 CACHE INDEX CAPACITY 256, %s VARCHAR, %s BYTE, %s TIMESTAMP, %s TIMESTAMP) timestamp(%s) PARTITION BY %s WAL DEDUP UPSERT KEYS(%s, %s)
            """.strip()
            .formatted(
                tableConfiguration.tableName(),
                Columns.NODE_ID,
                Columns.SOURCE,
                Columns.DATA_TYPE,
                Columns.CREATED_AT,
                Columns.RETIRED_AT,
                Columns.CREATED_AT,
                tableConfiguration.partitionInterval(),
                Columns.NODE_ID,
                Columns.CREATED_AT
            );
    }

    /**
     * Main query for current implementation of browse
     *
     * @return A query string to get selected data from the definitions table
     */
    public static String browseQuerySimple() {
        // Reads the unqualified TABLE_NAME rather than a configured, schema-prefixed name, and
        // gives the same text as browseQueryAll.
        return "SELECT %s, %s, %s, %s FROM %s".formatted(
            Columns.SOURCE,
            Columns.NODE_ID,
            Columns.DATA_TYPE,
            Columns.CREATED_AT,
            TABLE_NAME
        );
    }

    /**
     * This formats a query to get all browse records
     * @return A query string to get selected data from the definitions table
     */
    public static String browseQueryAll() {
        return "SELECT %s, %s, %s, %s FROM %s".formatted(
            Columns.SOURCE,
            Columns.NODE_ID,
            Columns.DATA_TYPE,
            Columns.CREATED_AT,
            TABLE_NAME
        );
    }

    /**
     * Gets latest values in definitions table joined to metadata table
     *
     * @param definitionTable name of definitions table
     * @param metadataTable name of metadata table
     * @return A query containing most recent records in the definitions table, one for each node
     */
    public static String browseLatestWithMetadata(String definitionTable, String metadataTable) {
        // Each CTE keeps only the newest row per node_id. The LEFT JOIN keeps definitions that
        // have no metadata, leaving their metadata columns null. The metadata timestamp is aliased
        // to metadata_timestamp so the joined row has a distinct name for it. The fifteen
        // arguments are positional.
        return """
            WITH   definitions AS (    SELECT %s, %s, %s, %s, %s     FROM %s     LATEST ON %s PARTITION BY %s    ),   metadata AS (    SELECT %s, %s, %s AS "metadata_timestamp"     FROM %s     LATEST ON %s PARTITION BY %s  )   SELECT * FROM definitions   LEFT JOIN metadata     ON (%s)
            """.stripIndent()
            .formatted(
                Columns.NODE_ID,
                Columns.SOURCE,
                Columns.DATA_TYPE,
                Columns.CREATED_AT,
                Columns.RETIRED_AT,
                definitionTable,
                Columns.CREATED_AT,
                Columns.NODE_ID,
                Columns.NODE_ID,
                NodeMetadata.Columns.METADATA,
                NodeMetadata.Columns.TIMESTAMP,
                metadataTable,
                NodeMetadata.Columns.TIMESTAMP,
                Columns.NODE_ID,
                Columns.NODE_ID
            );
    }

    /**
     * Generates a query to retrieve the latest definitions for each node with the given source.
     * Only returns the most recent non-retired record for each node that matches the specified source.
     *
     * @param tableName The name of the definitions table
     * @param source The source to filter by
     * @return A query string that will return the latest records for each matching node
     */
    public static String browseLatest(String tableName, String source) {
        // Escape single quotes so the source stays inside the string literal
        String escapedSource = source == null ? null : source.replace("'", "''");
        // The source goes in as a quoted literal, not a bind parameter. WHERE runs before LATEST
        // ON, so a node whose newest row is retired still returns its newest non-retired row. A
        // null source formats as the text null.
        return "SELECT %s, %s, %s, %s FROM %s WHERE %s = '%s' AND %s IS NULL LATEST ON %s PARTITION BY %s".formatted(
            Columns.SOURCE,
            Columns.NODE_ID,
            Columns.DATA_TYPE,
            Columns.CREATED_AT,
            tableName,
            Columns.SOURCE,
            escapedSource,
            Columns.RETIRED_AT,
            Columns.CREATED_AT,
            Columns.NODE_ID
        );
    }

    /**
     * Generates a query to retrieve the latest definitions for each nodeId.
     * Only returns the most recent record for each nodeId.
     *
     * @param tableName The name of the definitions table to query from
     * @param nodeCount The specified number of nodeIds to include in the IN clause
     * @param timeRange Whether the query should include a timeRange
     * @return A query string with the latest definitions for the given nodeIds
     */
    public static String queryLatestNodeById(String tableName, int nodeCount, boolean timeRange) {
        // One row per node_id. Bind the ids as $1..$nodeCount.
        return queryLatestNode(tableName, NodeDefinitions.Columns.NODE_ID, nodeCount, timeRange);
    }

    /**
     * Generates a query to retrieve the latest definitions for each source.
     * Only returns the most recent record for each source.
     *
     * @param tableName The name of the definitions table to query from
     * @param sourceCount The specified number of sources to include in the IN clause
     * @param timeRange Whether the query should include a timeRange
     * @return A query string with the latest definitions for the given sources
     */
    public static String queryLatestNodeBySource(String tableName, int sourceCount, boolean timeRange) {
        // Partitions by source, so this returns one row per source, not one per node.
        return queryLatestNode(tableName, NodeDefinitions.Columns.SOURCE, sourceCount, timeRange);
    }

    /**
     * Queries for the latest values in the definitions table, one for each nodeId/source
     *
     * @param tableName name of definitions table
     * @param lookupColumn either nodeId or source
     * @param queryCount number of nodeIds/source to query for
     * @param timeRange whether query filters on a timerange
     * @return A query string with latest definitions from a set of nodeIds/source
     */
    private static String queryLatestNode(String tableName, String lookupColumn, int queryCount, boolean timeRange) {
        // Bind layout: the lookup values are $1..$queryCount. With timeRange, the two range bounds
        // follow them.
        var sql = new StringBuilder();

        sql.append("SELECT %s, %s, %s, %s, %s ".formatted(
            Columns.NODE_ID,
            Columns.SOURCE,
            Columns.DATA_TYPE,
            Columns.CREATED_AT,
            Columns.RETIRED_AT
        ));

        sql.append("FROM %s ".formatted(tableName));
        // queryCount must be at least 1, or the placeholder builder throws.
        sql.append("WHERE %s IN (%s) ".formatted(lookupColumn, QuestDbTableUtils.createParameterPlaceholders(queryCount)));

        if (timeRange) {
            // Example: queryCount 3 gives IN ($1, $2, $3), with $4 checked against created_at and
            // $5 against retired_at. A row passes if it was created no later than $4 and is
            // unretired or retired no earlier than $5.
            final int startIndex = queryCount + 1;
            final int endIndex = queryCount + 2;
            sql.append("AND (%s <= $%d AND (%s IS NULL OR %s >= $%d)) ".formatted(
                Columns.CREATED_AT,
                startIndex,
                Columns.RETIRED_AT,
                Columns.RETIRED_AT,
                endIndex
            ));
        }

        // Must stay last. Partitioning by the lookup column decides whether results are per node
        // or per source.
        sql.append("LATEST ON %s PARTITION BY %s".formatted(Columns.CREATED_AT, lookupColumn));

        return sql.toString();
    }
}
