/*
 * Holds the SQL text for the tagdata table as constants, with the column names composed into each
 * statement, plus a helper that fills in the latest-value query. Queries with %s or %d must be
 * formatted first, then their ? parameters are bound. Numeric and string values go to separate
 * columns, with one insert statement for each.
 */
package com.garvozo.historian.gateway.types.internal.tables;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;

/**
 * The table schema and queries for the tag data table, tagdata.
 *
 */
public class TagData {

    public static final String TABLE = "tagdata";
    public static final String TAGID = "tagid";
    public static final String VALUE_NUMERIC = "numvalue";
    public static final String VALUE_STR = "strvalue";
    public static final String QUALITY = "quality";
    public static final String TSTAMP = "t_stamp";
    public static final String SYNC_ID = "syncid";

    /**
     * The value goes only to numvalue here and only to strvalue in the string insert. Parameter
     * order is tag id, value, quality, timestamp, sync id.
     */
    public static final String Q_INSERT_NUMERIC_VALUE =
            "INSERT INTO " + TABLE + "(" + TAGID + ", " + VALUE_NUMERIC + ", " + QUALITY + ", " + TSTAMP
                    + ", " + SYNC_ID + ") VALUES(?, ?, ?, ?, ?)";

    public static final String Q_INSERT_STRING_VALUE =
            "INSERT INTO " + TABLE + "(" + TAGID + ", " + VALUE_STR + ", " + QUALITY + ", " + TSTAMP + ", " + SYNC_ID
                    + ") VALUES(?, ?, ?, ?, ?)";

    /**
     * The first %s takes the tag-id placeholders, the second a trailing clause such as a limit.
     * The time range includes the start and excludes the end.
     */
    public static final String Q_READ =
            "SELECT " + TAGID + ", " + VALUE_NUMERIC + ", " + VALUE_STR + ", " + QUALITY + ", " + TSTAMP + " FROM " +
                    TABLE + " WHERE " + TAGID + " in (%s) and " + TSTAMP + ">=? and " + TSTAMP + "<? ORDER BY " +
                    TSTAMP + " ASC %s";

    /**
     * The correlated subquery keeps each tag's rows at that tag's own maximum timestamp, then the
     * rows are grouped by tagid. The two %s slots are filled by getLatestReadQuery.
     */
    public static final String Q_READ_LATEST = "SELECT " +
            TAGID +
            ", " +
            VALUE_NUMERIC +
            ", " +
            VALUE_STR +
            ", " +
            QUALITY +
            ", " +
            TSTAMP +
            " FROM " +
            TABLE +
            " WHERE " +
            TAGID +
            " IN (%s) AND " + TSTAMP + "=(SELECT max(" + TSTAMP + ") FROM " + TABLE + " m WHERE m." + TAGID +
            "=" + TABLE + "." + TAGID + ") GROUP BY " +
            TAGID +
            " ORDER BY " +
            TSTAMP +
            " DESC %s\n";

    /**
     * Reads one tag's last row strictly before the given time; Q_READ_POST reads its first row at
     * or after a time.
     */
    public static final String Q_READ_SEED = "SELECT " + TAGID + ", " + VALUE_NUMERIC + ", " + VALUE_STR + ", " +
            QUALITY + ", " + TSTAMP + " FROM " + TABLE + " WHERE " + TAGID + "=? AND " + TSTAMP + "<? ORDER BY " +
            TSTAMP + " DESC LIMIT 1";

    public static final String Q_READ_POST = "SELECT " + TAGID + ", " + VALUE_NUMERIC + ", " + VALUE_STR + ", " +
            QUALITY + ", " + TSTAMP + " FROM " + TABLE + " WHERE " + TAGID + "=? AND " + TSTAMP + ">=? ORDER BY " +
            TSTAMP + " ASC LIMIT 1";

    /**
     * Joins tagdetails so each row for the given sync id carries its tag path; DISTINCT drops
     * duplicate rows.
     */
    public static final String Q_SYNC_READ =
            "SELECT DISTINCT d." + TAGID + ", d." + VALUE_NUMERIC + ", d." + VALUE_STR + ", d." + QUALITY + ", d." +
                    TSTAMP + ", t.tagpath FROM " + TABLE + " d JOIN " + "tagdetails" + " t ON t." +
                    TAGID + "=d." + TAGID + " WHERE d." + SYNC_ID + "=?";

    public static final String Q_DELETE_OLDER = "DELETE FROM " + TABLE + " WHERE " + TSTAMP + "<?";

    /**
     * %d is a count N: the inner query takes the N newest timestamps and min picks the oldest of
     * them, so N=1000 yields the 1000th newest timestamp.
     */
    public static final String Q_SEL_MAXPOINT_MINTS =
            "SELECT min(" + TSTAMP + ") FROM (SELECT " + TSTAMP + " FROM " + TABLE + " ORDER BY " + TSTAMP + " DESC LIMIT %d)";

    public static final String Q_DELETE_ID_IN = "DELETE FROM " + TABLE + " WHERE " + TAGID + " IN (%s)";

    public static final String Q_SELECT_CUR_SYNCID = "SELECT max(" + SYNC_ID + ") FROM " + TABLE;

    public static final String Q_SELECT_QUERY_SYNCID = "SELECT " + SYNC_ID + " FROM " + TABLE + " WHERE " + SYNC_ID +
                                                               "=?";

    public static final String Q_SELECT_MAX_TS = "SELECT max(" + TSTAMP + ") FROM " + TABLE;

    /**
     * Earliest timestamp among rows whose sync id is at or above the bound;
     * Q_SELECT_SYNC_DATACOUNT counts distinct sync ids over the same rows.
     */
    public static final String Q_SELECT_MIN_SYNCTS =
            "SELECT min(" + TSTAMP + ") FROM " + TABLE + " where " + SYNC_ID + ">=?";

    public static final String Q_SELECT_SYNC_DATACOUNT = "SELECT count(DISTINCT " + SYNC_ID + ") FROM " +
                                                                 TABLE + " where " + SYNC_ID + ">=?";

    public static final String Q_SELECT_TOTAL_COUNT = "SELECT count(*) FROM " + TABLE;

    /**
     * Constants only, so no instances are made.
     */
    private TagData() {
    }

    /**
     * nodeIdSize 3 gives "?,?,?" in the IN list, so exactly that many ids must be bound;
     * returnSize 50 appends "LIMIT 50", and null appends nothing.
     */
    public static String getLatestReadQuery(int nodeIdSize, @Nullable Integer returnSize) {
        return Q_READ_LATEST.formatted(
                String.join(",", Collections.nCopies(nodeIdSize, "?")),
                returnSize != null ? "LIMIT " + returnSize : ""
        );
    }
}
