package com.garvozo.historian.gateway.types.core.tables;

import com.google.common.collect.ImmutableSet;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTable;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Utility class for QuestDB table operations
 */
public final class QuestDbTableUtils {
    private QuestDbTableUtils() {}
    
    // Standard table names without schema
    private static final List<String> NAMES = List.of(
        NodeDataPoints.TABLE_NAME, 
        NodeDefinitions.TABLE_NAME, 
        NodeAnnotations.TABLE_NAME, 
        NodeMetadata.TABLE_NAME
    );

    /**
     * Characters that are illegal in QuestDB table names
     */
    public static final Set<String> ILLEGAL_CHARACTERS = ImmutableSet.of(
        "<", ">", ":", "\"", "'", "/", "\\", "|", "~", "?", "*", "{", "}", "(", ")", "!", "@", "#", "$", "%", "^", "&", "+", "=", ";", "[", "]"
    );
    
    /**
     * Get the full table configurations for a historian with the specified partition interval and dedup setting
     * 
     * @param historianName The name of the historian (will be used as schema name)
     * @param partitionInterval The partition interval to use for all tables
     * @param dedupEnabled Whether deduplication is enabled for all tables
     * @return List of table configurations for all required tables
     */
    public static List<QuestDbTableConfiguration> getTableConfigurations(
        String historianName,
        QuestDbTimeUnit partitionInterval,
        boolean dedupEnabled
    ) {
        // Sanitized once and used as the schema prefix for all four tables, e.g. "Plant A" gives
        // "plant_a.definitions". The result follows the order of NAMES.
        String sanitizedHistorianName = sanitizeName(historianName);
        
        return NAMES.stream()
            .map(tableName -> {
                String fullTableName = sanitizedHistorianName + "." + tableName.toLowerCase(Locale.ROOT);
                return QuestDbTableConfiguration.create(
                    fullTableName,
                    QuestDbTable.fromTableName(tableName),
                    partitionInterval,
                    dedupEnabled
                );
            })
            .toList();
    }
    
    /**
     * Get a sanitized table name with proper schema prefixing and casing
     * 
     * @param historianName The name of the historian (will be used as schema name)
     * @param tableName The specific table name
     * @return The properly formatted full table name
     */
    public static String getSanitizedTableName(String historianName, String tableName) {
        return sanitizeName(historianName) + "." + tableName.toLowerCase(Locale.ROOT);
    }
    
    /**
     * Convert a name to a valid QuestDB identifier by replacing illegal characters
     * with appropriate hexadecimal escape sequences
     * 
     * @param name The name to sanitize
     * @return A sanitized name safe for use in QuestDB (lowercase)
     * @throws IllegalArgumentException if name is null or empty
     */
    private static String sanitizeName(String name) {
        // Blank names are rejected along with null, since they would leave an empty schema.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Name cannot be null or empty");
        }
        
        // First replace spaces, hyphens, and dots with underscores
        String sanitizedName = name.replaceAll("[\\s-.]+", "_").trim();
        
        // Then handle special characters by converting to hex representation
        for (String character : ILLEGAL_CHARACTERS) {
            // Spaces, hyphens and dots have already become underscores, e.g. "My Hist-1.a" becomes
            // "my_hist_1_a". Each illegal character then becomes 0x plus its hex code, e.g. "a#b"
            // becomes "a0x23b". The replacement text holds only hex digits and x, so later passes
            // never touch it.
            if (sanitizedName.contains(character)) {
                // Replace with hex representation
                String hexValue = Integer.toHexString(character.codePointAt(0));
                sanitizedName = sanitizedName.replace(character, "0x" + hexValue);
            }
        }
        
        // Convert to lowercase for consistency
        return sanitizedName.toLowerCase(Locale.ROOT);
    }

    /**
     * Append a date clause to a SQL query for filtering based on a date range
     *
     * @param sb The StringBuilder to append the query to
     * @param start The start timestamp in milliseconds
     * @param end The end timestamp in milliseconds, or a value of 0 or less for no upper bound
     * @param columnName The column name to apply the date range to
     */
    static void appendDateClause(StringBuilder sb, long start, long end, String columnName) {
        // Timestamp.toString prints in the JVM default zone, so shifting by the local offset makes
        // the literal show UTC wall time. Example: at +02:00, 12:00Z is shifted to 10:00Z, which
        // prints as 12:00.
        Timestamp startTime = new Timestamp(adjustUtcOffset(start));

        // An end of 0 or less means no upper bound.
        if (end <= 0) {
            sb.append("%s >= '%s' ".formatted(columnName, startTime));
        } else {
            Timestamp endTime = new Timestamp(adjustUtcOffset(end));
            // BETWEEN is inclusive at both ends.
            sb.append("%s BETWEEN '%s' AND '%s' ".formatted(columnName, startTime, endTime));
        }
    }

    /**
     * Adjust a UTC millisecond timestamp to account for the local timezone offset
     *
     * @param utcMillis The timestamp in milliseconds UTC
     * @return The adjusted timestamp in milliseconds
     */
    public static long adjustUtcOffset(long utcMillis) {
        // Uses the offset in effect at utcMillis, not the offset now. Example: offset +3600 s
        // subtracts 3,600,000 ms.
        final int offsetOnStartDate = ZoneId.systemDefault().getRules()
            .getOffset(Instant.ofEpochMilli(utcMillis)).getTotalSeconds();
        return utcMillis - (offsetOnStartDate * 1000L);
    }

    /**
     * Adjust an Instant to account for the local timezone offset
     *
     * @param utc The Instant in UTC
     * @return The adjusted Instant
     */
    public static Instant adjustUtcOffset(Instant utc) {
        final int currentOffsetSeconds = ZonedDateTime.now().getOffset().getTotalSeconds();
        return utc.minusSeconds(currentOffsetSeconds);
    }

    /**
     * Converts a timestamp value to an Epoch time in microseconds
     *
     * @param timestamp a Timestamp, Instant, Date, Number of epoch milliseconds, or a string of epoch milliseconds
     * @return a long value of epoch time in microseconds, or 0 if the value cannot be parsed
     */
    public static long toEpochMicros(Object timestamp) {
        if (timestamp instanceof Timestamp ts) {
            // Convert Timestamp to microseconds
            long milliseconds = ts.getTime();
            int nanos = ts.getNanos();
            // getNanos holds the whole fractional second, so the milliseconds are dropped from
            // getTime first. Example: 1234 ms with 234567000 ns gives 1,000,000 + 234,567 =
            // 1,234,567.
            return (milliseconds / 1000 * 1_000_000) + (nanos / 1000);
        } else if (timestamp instanceof Instant instant) {
            return (instant.getEpochSecond() * 1_000_000) + (instant.getNano() / 1000);
        } else if (timestamp instanceof Date date) {
            // Date and Number carry only millisecond precision, so the last three digits are
            // always zero.
            return date.getTime() * 1000;
        } else if (timestamp instanceof Number number) {
            // Treat numbers as epoch milliseconds
            return number.longValue() * 1000;
        } else {
            // Fallback
            try {
                // Strings must hold whole epoch milliseconds. Null, decimals and other text all
                // fall through to 0.
                return Long.parseLong(String.valueOf(timestamp)) * 1000;
            } catch (NumberFormatException e) {
                // Use 0 as fallback
                return 0;
            }
        }
    }

    /**
     * Creates a comma-separated string of parameter placeholders for use in SQL IN clauses.
     *
     * @param count The number of parameter placeholders to generate
     * @return A string of comma-separated parameter placeholders (e.g., "$1, $2, $3")
     */
    public static String createParameterPlaceholders(int count) {
        // Placeholders are 1-based, e.g. count 3 gives "$1, $2, $3". Zero or negative counts throw
        // instead of producing an empty IN list.
        if (count <= 0) {
            throw new IllegalArgumentException("Count must be positive");
        }

        return IntStream.rangeClosed(1, count)
            .mapToObj(i -> "$" + i)
            .collect(Collectors.joining(", "));
    }
}
