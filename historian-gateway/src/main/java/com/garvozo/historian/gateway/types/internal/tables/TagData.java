/*
 * Names the tagdata table's columns and holds the SQL for writing samples, reading them by range
 * or latest value, pruning, and sync bookkeeping. Each sample fills either the numeric or the
 * string value column, depending on which insert runs, along with quality, time and sync id.
 * Queries with %s slots are completed by formatted(), and the first slot takes one placeholder per
 * tag id. The seed and post queries find one tag's nearest sample before, and at or after, a given
 * time.
 */
package com.garvozo.historian.gateway.types.internal.tables;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;

public class TagData {
    public static final String TABLE = "tagdata";
    public static final String TAGID = "tagid";
    public static final String VALUE_NUMERIC = "numvalue";
    public static final String VALUE_STR = "strvalue";
    public static final String QUALITY = "quality";
    public static final String TSTAMP = "t_stamp";
    public static final String SYNC_ID = "syncid";

    /**
     * Only numvalue is written here; strvalue is left out of the column list.
     */
    public static final String Q_INSERT_NUMERIC_VALUE = "INSERT INTO " + TABLE + "(" + TAGID + ", " + VALUE_NUMERIC + ", " + QUALITY + ", " + TSTAMP + ", " + SYNC_ID + ") VALUES(?, ?, ?, ?, ?)";
    public static final String Q_INSERT_STRING_VALUE = "INSERT INTO " + TABLE + "(" + TAGID + ", " + VALUE_STR + ", " + QUALITY + ", " + TSTAMP + ", " + SYNC_ID + ") VALUES(?, ?, ?, ?, ?)";

    /**
     * The first %s takes the tag placeholders and the second a trailing clause such as a LIMIT, or
     * empty text; bind the tag ids, then the start (inclusive) and end (exclusive).
     */
    public static final String Q_READ = "SELECT " + TAGID + ", " + VALUE_NUMERIC + ", " + VALUE_STR + ", " + QUALITY + ", " + TSTAMP + " FROM " + TABLE +
            " WHERE " + TAGID + " in (%s) and " + TSTAMP + ">=? and " + TSTAMP + "<? ORDER BY " + TSTAMP + " ASC %s";

    /**
     * With a single max(), SQLite takes the other columns from the row holding the maximum, so
     * each tag's newest row comes back.
     */
    public static final String Q_READ_LATEST = "SELECT " + TAGID + ", " + VALUE_NUMERIC + ", " + VALUE_STR + ", " + QUALITY + ", max(" + TSTAMP + ") AS " + TSTAMP + " FROM " + TABLE +
            " WHERE " + TAGID + " IN (%s) GROUP BY " + TAGID + " ORDER BY " + TSTAMP + " DESC %s\n";

    /**
     * Returns one tag's newest sample strictly before the given time.
     */
    public static final String Q_READ_SEED = "SELECT " + TAGID + ", " + VALUE_NUMERIC + ", " + VALUE_STR + ", " + QUALITY + ", " + TSTAMP + " FROM " + TABLE +
            " WHERE " + TAGID + "=? AND " + TSTAMP + "<? ORDER BY " + TSTAMP + " DESC LIMIT 1";

    /**
     * Returns one tag's oldest sample at or after the given time.
     */
    public static final String Q_READ_POST = "SELECT " + TAGID + ", " + VALUE_NUMERIC + ", " + VALUE_STR + ", " + QUALITY + ", " + TSTAMP + " FROM " + TABLE +
            " WHERE " + TAGID + "=? AND " + TSTAMP + ">=? ORDER BY " + TSTAMP + " ASC LIMIT 1";

    /**
     * Keeps only samples inside the tag row's created-to-retired span, so each maps to the path
     * live at its time; it also returns the data type.
     */
    public static final String Q_SYNC_READ =
            "SELECT DISTINCT d." + VALUE_NUMERIC + ", d." + VALUE_STR + ", d." + QUALITY + ", d." + TSTAMP + ", t." + TagDetails.TAGPATH + ", t." + TagDetails.DATATYPE + " " +
                    "  FROM tagdata d " +
                    "  JOIN tagdetails t ON t.tagid=d.tagid " +
                    "      AND d." + TSTAMP + " >= t." + TagDetails.CREATED + " " +
                    "      AND (t." + TagDetails.RETIRED + " IS NULL OR d." + TSTAMP + " < t." + TagDetails.RETIRED + ") " +
                    "  WHERE d." + SYNC_ID + "=?";

    public static final String Q_DELETE_OLDER = "DELETE FROM " + TABLE + " WHERE " + TSTAMP + "<?";
    /**
     * The %d is a row count N; the inner query takes the N newest timestamps and min() returns the
     * oldest of them, so N = 1000 yields the 1000th newest t_stamp.
     */
    public static final String Q_SEL_MAXPOINT_MINTS = "SELECT min(" + TSTAMP + ") FROM (SELECT " + TSTAMP + " FROM " + TABLE + " ORDER BY " + TSTAMP + " DESC LIMIT %d)";

    /**
     * The %s takes one placeholder per tag id.
     */
    public static final String Q_DELETE_ID_IN = "DELETE FROM " + TABLE + " WHERE " + TAGID + " IN (%s)";

    public static final String Q_SELECT_CUR_SYNCID = "SELECT max(" + SYNC_ID + ") FROM " + TABLE;
    public static final String Q_SELECT_QUERY_SYNCID = "SELECT " + SYNC_ID + " FROM " + TABLE + " WHERE " + SYNC_ID + "=?";
    public static final String Q_SELECT_MAX_TS = "SELECT max(" + TSTAMP + ") FROM " + TABLE;
    /**
     * Returns the earliest sample time among rows at or above the given sync id.
     */
    public static final String Q_SELECT_MIN_SYNCTS = "SELECT min(" + TSTAMP + ") FROM " + TABLE + " where " + SYNC_ID + ">=?";
    public static final String Q_SELECT_SYNC_DATACOUNT = "SELECT count(DISTINCT " + SYNC_ID + ") FROM " + TABLE + " where " + SYNC_ID + ">=?";


    public static final String Q_SELECT_TOTAL_COUNT = "SELECT count(*) FROM " + TABLE;

    private TagData() {
    }

    /**
     * A null count leaves the second slot empty, so no limit applies; 2 tags and a count of 5 give
     * "IN (?,?)" and "LIMIT 5".
     */
    public static String getLatestReadQuery(int numNodes, @Nullable Integer latestCount) {
        String nodeList = String.join(",", Collections.nCopies(numNodes, "?"));
        String limitStr = latestCount != null
                ? "LIMIT " + latestCount
                : "";
        return Q_READ_LATEST.formatted(nodeList, limitStr);
    }

}
