/*
 * Builds QuestDB SQL strings for the annotations table: the table definition, a read of every row,
 * a filtered read for a set of nodes, and statements that edit or soft-delete one annotation.
 * Every query takes its column names from the nested Columns holder, so they stay consistent.
 * Deleting only flags a row, and createQuery then skips flagged rows. The update and delete
 * statements leave $n placeholders for the caller to bind.
 */
package com.garvozo.historian.gateway.types.core.tables;

import com.garvozo.historian.common.model.options.AnnotationQueryOptions;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public final class NodeAnnotations {
    public static final String TABLE_NAME = "annotations";


    public static class Columns {
        public static final String ANNOTATION_ID = "annotation_id";
        public static final String NODE_ID = "node_id";
        public static final String TYPE = "type";
        public static final String START_AT = "start_at";
        public static final String END_AT = "end_at";
        public static final String NOTES = "notes";
        public static final String IS_DELETED = "is_deleted";
        private Columns() {
        }

        public static final String CHANGED_AT = "changed_at";
    }

    /**
     * When dedup is enabled, a row whose annotation_id and start_at both match an existing row
     * replaces it instead of adding a second copy.
     */
    public static final String UPSERT_KEYS = "UPSERT KEYS(%s, %s)".formatted(
            Columns.ANNOTATION_ID, Columns.START_AT);

    private NodeAnnotations() {}

    /**
     * start_at is the designated timestamp that partitions are cut on. The DEDUP clause is
     * appended after WAL only when the configuration enables dedup; otherwise an empty string goes
     * there. The table name comes from the configuration, not from TABLE_NAME.
     */
    public static String tableCreationQuery(QuestDbTableConfiguration tableConfiguration) {
        return """
            CREATE TABLE IF NOT EXISTS "%s" (\
                %s UUID, \
                %s SYMBOL CAPACITY 4096 CACHE INDEX CAPACITY 256, \
                %s SYMBOL CAPACITY 10, \
                %s TIMESTAMP, \
                %s TIMESTAMP, \
                %s VARCHAR, \
                %s BOOLEAN, \
                %s TIMESTAMP) timestamp(%s) PARTITION BY %s WAL %s
            """.strip().formatted(
                tableConfiguration.tableName(),
                Columns.ANNOTATION_ID,
                Columns.NODE_ID,
                Columns.TYPE,
                Columns.START_AT,
                Columns.END_AT,
                Columns.NOTES,
                Columns.IS_DELETED,
                Columns.CHANGED_AT,
                Columns.START_AT,
                tableConfiguration.partitionInterval(),
                (tableConfiguration.dedupEnabled() ? ("DEDUP " + UPSERT_KEYS) : ""));
    }

    /**
     * Has no WHERE clause, so soft-deleted rows are returned too, with is_deleted as the last
     * column.
     */
    public static String annotationQuery(String tableName) {
        return "SELECT %s, %s, %s, %s, %s, %s, %s FROM %s".formatted(
                Columns.ANNOTATION_ID,
                Columns.TYPE,
                Columns.NOTES,
                Columns.START_AT,
                Columns.END_AT,
                Columns.NODE_ID,
                Columns.IS_DELETED,
                tableName
        );
    }

    public static String createQuery(String tableName, List<UUID> nodeIds, AnnotationQueryOptions options) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT %s, %s, %s, %s, %s, %s ".formatted(
                Columns.ANNOTATION_ID,
                Columns.NODE_ID,
                Columns.TYPE,
                Columns.START_AT,
                Columns.END_AT,
                Columns.NOTES
        ));
        sb.append("FROM %s WHERE ".formatted(tableName));

        // Null ids are dropped, and each remaining UUID is lowercased and joined with OR. For
        // example, two ids give "(node_id = 'a') OR (node_id = 'b')".
        String nodeIdClauses = nodeIds.stream()
                .filter(Objects::nonNull)
                .map(nodeId -> "(%s = '%s')".formatted(Columns.NODE_ID, nodeId.toString().toLowerCase()))
                .collect(Collectors.joining(" OR "));

        sb.append("(%s) ".formatted(nodeIdClauses));
        sb.append("AND %s = false ".formatted(Columns.IS_DELETED));

        // Only here are start_at bounds added, from the range's epoch milliseconds.
        options.getTimeRange().ifPresent(timeRange -> {
            sb.append("AND ");
            long startTime = timeRange.startTime().toEpochMilli();
            long endTime = timeRange.endTime().toEpochMilli();
            QuestDbTableUtils.appendDateClause(sb, startTime, endTime, Columns.START_AT);
        });

        // With neither a time range nor a return size, LATEST ON keeps just the newest annotation
        // by start_at for each node. Otherwise rows are sorted ascending by start_at.
        if (options.getTimeRange().isEmpty() && options.getReturnSize().isEmpty()) {
            sb.append("LATEST ON %s PARTITION BY %s"
                    .formatted(Columns.START_AT, Columns.NODE_ID));
        } else {
            sb.append("ORDER BY %s ASC ".formatted(Columns.START_AT));
        }



        // The limit follows either branch above; a size of 10 appends "LIMIT 10".
        options.getReturnSize().ifPresent(size -> sb.append("LIMIT %d".formatted(size)));

        return sb.toString();
    }

    /**
     * The caller binds $1 to type, $2 to notes and $3 to changed_at. The id is inlined as a quoted
     * literal, so every row carrying that annotation_id is updated, whatever its start_at.
     */
    public static String updateAnnotation(String tableName, UUID annotationId) {
        return "UPDATE '%s' SET %s = $1, %s = $2, %s = $3 WHERE %s = '%s'"
                .formatted(
                        tableName,
                        Columns.TYPE,
                        Columns.NOTES,
                        Columns.CHANGED_AT,
                        Columns.ANNOTATION_ID,
                        annotationId
                );
    }

    /**
     * Marks rows as deleted instead of removing them, with $1 bound to the change time.
     */
    public static String deleteAnnotation(String tableName, UUID annotationId) {
        return "UPDATE '%s' SET %s = true, %s = $1 WHERE %s = '%s'"
                .formatted(
                        tableName,
                        Columns.IS_DELETED,
                        Columns.CHANGED_AT,
                        Columns.ANNOTATION_ID,
                        annotationId
                );
    }
}
