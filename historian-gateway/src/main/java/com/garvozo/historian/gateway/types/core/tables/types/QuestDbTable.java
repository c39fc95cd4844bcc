/*
 * Ties each QuestDB table to its name, a builder for its CREATE statement and an optional dedup
 * key clause. fromTableName resolves a constant from a stored name. The two generate methods apply
 * a QuestDbTableConfiguration to build the CREATE statement and the statement that switches
 * deduplication on or off.
 */
package com.garvozo.historian.gateway.types.core.tables.types;

import com.garvozo.historian.gateway.types.core.tables.NodeAnnotations;
import com.garvozo.historian.gateway.types.core.tables.NodeDataPoints;
import com.garvozo.historian.gateway.types.core.tables.NodeDefinitions;
import com.garvozo.historian.gateway.types.core.tables.NodeMetadata;
import com.garvozo.historian.gateway.types.core.tables.QuestDbTableConfiguration;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

public enum QuestDbTable {
    DATAPOINTS("datapoints", NodeDataPoints::tableCreationQuery, NodeDataPoints.UPSERT_KEYS),
    /**
     * Without upsert keys this table never gets a dedup statement.
     */
    DEFINITIONS("definitions", NodeDefinitions::tableCreationQuery, null),
    ANNOTATIONS("annotations", NodeAnnotations::tableCreationQuery, NodeAnnotations.UPSERT_KEYS),
    METADATA("metadata", NodeMetadata::tableCreationQuery, NodeMetadata.UPSERT_KEYS);

    private final String tableName;
    private final Function<QuestDbTableConfiguration, String> createTableQuery;
    @Nullable
    private final String upsertKeysClause;

    QuestDbTable(String tableName, Function<QuestDbTableConfiguration, String> createTableQuery,
                 @Nullable String upsertKeysClause) {
        this.tableName = tableName;
        this.createTableQuery = createTableQuery;
        this.upsertKeysClause = upsertKeysClause;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Matching is exact and case-sensitive; an unknown name throws IllegalArgumentException
     * instead of returning null.
     */
    public static QuestDbTable fromTableName(String tableName) {
        return Arrays.stream(values())
            .filter(type -> type.tableName.equals(tableName))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown table name: " + tableName));
    }

    public String generateCreateTableQuery(QuestDbTableConfiguration configuration) {
        // Every branch calls the builder stored on the matching constant, so the configuration
        // alone shapes the statement.
        return switch (this) {
            case DATAPOINTS -> DATAPOINTS.createTableQuery.apply(configuration);
            case DEFINITIONS -> DEFINITIONS.createTableQuery.apply(configuration);
            case ANNOTATIONS -> ANNOTATIONS.createTableQuery.apply(configuration);
            case METADATA -> METADATA.createTableQuery.apply(configuration);
        };
    }

    public Optional<String> generateDedupAlterQuery(QuestDbTableConfiguration configuration) {
        return switch (this) {
            // Uses the configuration's table name, not tableName. With dedup on, the stored key
            // clause is appended after "DEDUP ENABLE "; with dedup off it gives "ALTER TABLE
            // 'name' DEDUP DISABLE".
            case DATAPOINTS, ANNOTATIONS, METADATA -> Optional.of(
                "ALTER TABLE '%s' %s".formatted(
                    configuration.tableName(),
                    configuration.dedupEnabled() ? "DEDUP ENABLE " + upsertKeysClause : "DEDUP DISABLE"
                ));
            // No keys means nothing to dedup on, so callers get an empty Optional and have no
            // ALTER to run.
            case DEFINITIONS -> Optional.empty();
        };
    }

}
