package com.garvozo.historian.gateway.types.core.tables;

import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTable;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit;

import java.util.Objects;
import java.util.Optional;

/**
 * Configuration for a QuestDB table
 * 
 * @param tableName The full name of the table (including schema)
 *
 * @param tableType The type of table (datapoints, definitions, annotations, metadata)
 * @param partitionInterval The time interval for partitioning
 * @param dedupEnabled Whether deduplication is enabled
 */
public record QuestDbTableConfiguration(
    String tableName,
    QuestDbTable tableType,
    QuestDbTimeUnit partitionInterval,
    boolean dedupEnabled
) {
    /**
     * Nulls are rejected here, before any use. The name is lowercased before the fields are
     * assigned, so tableName(), equals and hashCode all see the lower-case form.
     */
    public QuestDbTableConfiguration {
        Objects.requireNonNull(tableName, "tableName cannot be null");
        Objects.requireNonNull(tableType, "tableType cannot be null");
        Objects.requireNonNull(partitionInterval, "partitionInterval cannot be null");
        
        tableName = tableName.toLowerCase(); // Ensure consistent casing
    }
    
    /**
     * Create a new QuestDbTableConfiguration instance
     * 
     * @param sanitizedTableName The sanitized table name
     * @param tableType The table type
     * @param partitionInterval The partition interval
     * @param dedupEnabled Whether deduplication is enabled
     * @return A new QuestDbTableConfiguration instance
     */
    public static QuestDbTableConfiguration create(
        String sanitizedTableName, 
        QuestDbTable tableType,
        QuestDbTimeUnit partitionInterval,
        boolean dedupEnabled
    ) {
        // Adds no checks beyond the constructor and does not sanitize. Callers pass a name that is
        // already sanitized.
        return new QuestDbTableConfiguration(
            sanitizedTableName,
            tableType,
            partitionInterval,
            dedupEnabled
        );
    }
    
    /**
     * Generate the CREATE TABLE query for this table
     * 
     * @return The CREATE TABLE query
     */
    public String generateCreateTableQuery() {
        // The table type picks the CREATE statement, e.g. the definitions or the metadata
        // template.
        return tableType.generateCreateTableQuery(this);
    }
    
    /**
     * Generate the ALTER TABLE query for deduplication if applicable
     * 
     * @return The ALTER TABLE query for deduplication, or empty if not applicable
     */
    public Optional<String> generateDedupAlterQuery() {
        // The table type decides whether any ALTER applies. An empty result means nothing to run.
        return tableType.generateDedupAlterQuery(this);
    }

}
