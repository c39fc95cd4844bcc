/*
 * Names the tagdetails columns and holds the SQL that tracks each tag id's path over time. A row
 * is live while retired is null. Retiring sets retired and a sync id, a reset clears both, and the
 * extend and created updates move the lifetime bounds. The reads pair a tag row with its newest
 * metadata through a left join on a correlated max(t_stamp) subquery, so tags without metadata
 * still come back, with null data. The sync reads of other tables join here on created and retired
 * to pick the path live at a sample's time.
 */
package com.garvozo.historian.gateway.types.internal.tables;

public class TagDetails {
    public static final String TABLE = "tagdetails";
    public static final String ID = "id";
    public static final String TAGID = "tagid";
    public static final String TAGPATH = "tagpath";
    public static final String CREATED = "created";
    public static final String RETIRED = "retired";
    public static final String DATATYPE = "datatype";
    public static final String SYNCID = "syncid";
    public static final String METADATA = "metadata";

    /**
     * New rows are written without a sync id; bind tag id, path, created, retired and data type.
     */
    public static final String Q_INSERT_TAG = "INSERT INTO " + TABLE + "(" + TAGID + ", " + TAGPATH + ", " + CREATED + ", " + RETIRED + ", " + DATATYPE + ") VALUES(?,?,?,?,?)";
    /**
     * Changes the type on every row with that tag id, retired or live.
     */
    public static final String Q_UPDATE_TAG_DATATYPE = "UPDATE " + TABLE + " SET " + DATATYPE + "=? WHERE " + TAGID + "=?";
    /**
     * Reactivates one retired row by clearing both retired and its sync id. Parameters: tag id,
     * tag path and that row's retired time.
     */
    public static final String Q_UPDATE_TAG_RESET = "UPDATE " + TABLE + " SET " + RETIRED + "=null," + SYNCID + "=null WHERE " + TAGID + "=? AND " + TAGPATH + "=? AND " + RETIRED + "=?";
    /**
     * Yields null when no row has a sync id.
     */
    public static final String Q_SELECT_CUR_SYNCID = "SELECT max(" + SYNCID + ") FROM " + TABLE;
    public static final String Q_SELECT_QUERY_SYNCID = "SELECT " + SYNCID + " FROM " + TABLE + " WHERE " + SYNCID + "=?";
    public static final String Q_SELECT_SYNC_DATACOUNT = "SELECT count(DISTINCT " + SYNCID + ") FROM " + TABLE + " where " + SYNCID + ">=?";

    /**
     * Returns only live rows; the subquery picks each tag's newest metadata time, so data comes
     * from its latest metadata row.
     */
    public static final String Q_SELECT_NON_RETIRED_TAGS = "SELECT a." + TAGID + ", a." + TAGPATH + ", a." + DATATYPE + ", a." + CREATED + ", a." + RETIRED + ", m." + Metadata.DATA + " FROM " + TABLE + " a " +
            "LEFT JOIN " + Metadata.TABLE + " m ON a." + TAGID + " = m." + Metadata.TAGID + " " +
                "    AND m." + Metadata.TSTAMP + " = (" +
                    "         SELECT MAX(" + Metadata.TSTAMP + ") " +
                    "        FROM " + Metadata.TABLE + " " +
                    "        WHERE " + Metadata.TAGID + " = a." + TAGID +
                "     ) " +
            "WHERE a." + RETIRED + " IS NULL\n";

    /**
     * Parameters: tagPath
     */
    public static final String Q_SELECT_LATEST_RETIRED_TAG =
            "SELECT a." + TAGID + ", a." + TAGPATH + ", a." + DATATYPE + ", a." + CREATED + ", a." + RETIRED + ", m." + Metadata.DATA + " FROM " + TABLE + " a " +
                    "LEFT JOIN " + Metadata.TABLE + " m ON a." + TAGID + " = m." + Metadata.TAGID + " " +
                        "    AND m." + Metadata.TSTAMP + " = (" +
                            "         SELECT MAX(" + Metadata.TSTAMP + ") " +
                            "        FROM " + Metadata.TABLE + " " +
                            "        WHERE " + Metadata.TAGID + " = a." + TAGID + " AND " + Metadata.TSTAMP + " <= a." + RETIRED +
                        "     ) " +
                    "WHERE a." + TAGPATH + " = ? AND a." + RETIRED + " IS NOT NULL ORDER BY a." + RETIRED + " DESC LIMIT 1\n";

    /**
     * Parameters: tagId, tagPath
     */
    public static final String Q_SELECT_ACTIVE_NODE_AT_DIFFERENT_PATH = "SELECT 1 FROM " + TABLE + " WHERE " + TAGID + " = ? AND " + TAGPATH + " != ? AND " + RETIRED + " IS NULL LIMIT 1\n";

    /**
     * Bind order: metadata cutoff time, tag id, then a time for created and one for retired;
     * ordering by created descending with LIMIT 1 keeps the newest matching row, and its metadata
     * is the latest at or before the cutoff.
     */
    public static final String Q_SELECT_TOP_DETAILS = "SELECT a." + TAGID + ", a." + TAGPATH + ", a." + DATATYPE + ", a." + CREATED + ", a." + RETIRED + ", m." + Metadata.DATA + "  " +
            " FROM " + TABLE + " a " +
            "  LEFT JOIN " + Metadata.TABLE + " m ON a." + TAGID + " = m." + Metadata.TAGID + " " +
            "      AND m." + Metadata.TSTAMP + " = (" +
            "           SELECT MAX(" + Metadata.TSTAMP + ") " +
            "          FROM " + Metadata.TABLE + " " +
            "          WHERE " + Metadata.TAGID + " = a." + TAGID + " AND " + Metadata.TSTAMP + " <= ?" + // timestamp for metadata
            "       ) " +
            "  WHERE a." + TAGID + "=? AND (a." + CREATED + "<=? AND a." + RETIRED + ">=?) " + // nodeid, timestamp, timestamp
            "  ORDER BY a." + CREATED + " DESC " +
            "  LIMIT 1\n";

    /**
     * Bind the retired time, sync id and tag id; only the tag's live row is closed, and its sync
     * id lets Q_SYNC_RETIRED_TAGS find it.
     */
    public static final String Q_UPDATE_RETIRED = "UPDATE " + TABLE + " SET " + RETIRED + "=?, " + SYNCID + "=? WHERE " + TAGID + "=? AND " + RETIRED + " IS NULL\n";
    /**
     * Matches every retired row for that tag id and path, not only the newest; bind the new
     * retired time, tag id, then path.
     */
    public static final String Q_EXTEND_RETIRED_TIME = "UPDATE " + TABLE + " SET " + RETIRED + "=? WHERE " + TAGID + "=? AND " + TAGPATH + "=? AND " + RETIRED + " IS NOT NULL\n";
    /**
     * Bind the new created time, tag id, then old created time; only a live row with that exact
     * created value moves.
     */
    public static final String Q_UPDATE_CREATED = "UPDATE " + TABLE + " SET " + CREATED + "=? WHERE " + TAGID + "=? AND " + CREATED + "=? AND " + RETIRED + " IS NULL\n";

    /**
     * Lists paths retired under one sync id; rows reset by Q_UPDATE_TAG_RESET lose their sync id
     * and drop out.
     */
    public static final String Q_SYNC_RETIRED_TAGS = "SELECT " + TAGPATH + "\n" +
            "FROM " + TABLE + "\n" +
            "WHERE " + SYNCID + "=? AND " + RETIRED + " IS NOT NULL\n";

    /**
     * Live rows have a null retired value, which never compares as less, so only retired rows are
     * deleted.
     */
    public static final String Q_DELETE_OLDER = "DELETE FROM " + TABLE + " WHERE " + RETIRED + "<?";

    private TagDetails() {
    }
}
