/*
 * Maps historian value types onto QuestDB value columns and SQL type names, and renders Java
 * values as typed SQL literals. getColumnFromDataTypeClass picks a constant from a DataTypeClass.
 * formatForSql then sends the value through toSqlLiteral to a per-type helper and wraps the result
 * in a CAST to the constant's QuestDB type.
 */
package com.garvozo.historian.gateway.types.core.tables.types;

import com.garvozo.historian.gateway.types.core.tables.QuestDbTableUtils;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public enum QuestDataColumnType {
    LONG("long_value", "LONG"),
    DOUBLE("double_value", "DOUBLE"),
    STRING("string_value", "VARCHAR"),
    TIMESTAMP("time_value", "TIMESTAMP"),
    /**
     * NOT_DEFINED has neither a column nor a SQL type, so getAllColumnNames drops it and
     * formatForSql turns any value into a plain null for it.
     */
    NOT_DEFINED(null, null);

    private final String columnName;
    private final String questDbType;

    QuestDataColumnType(String columnName, String questDbType) {
        this.columnName = columnName;
        this.questDbType = questDbType;
    }

    @Nullable
    public String getColumnName() {
        return columnName;
    }

    @Nullable
    public String getQuestDbType() {
        return questDbType;
    }

    public static QuestDataColumnType getColumnFromDataTypeClass(DataTypeClass dataTypeClass) {
        // Only Integer, Float and DateTime get their own columns; every other class falls back to
        // the string column. A null argument makes the switch throw NullPointerException.
        return switch (dataTypeClass) {
            case Integer -> LONG;
            case Float -> DOUBLE;
            case DateTime -> TIMESTAMP;
            default -> STRING;
        };
    }

    /**
     * Result follows declaration order: long_value, double_value, string_value, time_value.
     */
    public static List<String> getAllColumnNames() {
        return Arrays.stream(values())
            .map(QuestDataColumnType::getColumnName)
            .filter(Objects::nonNull)
            .toList();
    }

    public String formatForSql(@Nullable Object value) {
        // Returned unquoted and without a CAST, so it reads as the SQL null keyword.
        if (value == null || questDbType == null) return "null";
        String sqlValue = toSqlLiteral(value);
        // For example, LONG with 3.9 gives "CAST(3 AS LONG)", and STRING with it's gives
        // "CAST('it''s' AS VARCHAR)".
        return "CAST(%s AS %s)".formatted(sqlValue, questDbType);
    }

    /**
     * Convert any value to its SQL literal representation based on this column type.
     */
    private String toSqlLiteral(Object value) {
        return switch (this) {
            case LONG -> toLongLiteral(value);
            case DOUBLE -> toDoubleLiteral(value);
            case STRING -> toStringLiteral(value);
            case TIMESTAMP -> toTimestampLiteral(value);
            case NOT_DEFINED -> String.valueOf(value);
        };
    }

    private static String toLongLiteral(Object value) {
        // Booleans are written as the bare words true or false, not quoted.
        if (value instanceof Boolean) return String.valueOf(value);
        // longValue truncates fractions, so 3.9 becomes 3.
        if (value instanceof Number n) return String.valueOf(n.longValue());
        // fallback for non-numeric values, quoted as a string literal
        return toStringLiteral(value);
    }

    private static String toDoubleLiteral(Object value) {
        if (value instanceof Boolean) return String.valueOf(value);
        if (value instanceof Number n) return String.valueOf(n.doubleValue());
        return toStringLiteral(value);
    }

    private static String toStringLiteral(Object value) {
        // escape single quotes for SQL string literals
        String escaped = String.valueOf(value).replace("'", "''");
        // Doubling each quote keeps the literal closed only at its ends, e.g. it's becomes
        // 'it''s'.
        return "'%s'".formatted(escaped);
    }

    private static String toTimestampLiteral(Object value) {
        // Timestamps are written as epoch micros
        long epochMicros = QuestDbTableUtils.toEpochMicros(value);
        // Written as a bare number, so the surrounding CAST turns the microsecond count into a
        // TIMESTAMP.
        return String.valueOf(epochMicros);
    }
}
