/*
 * Holds the annotations table's column names and the SQL built from them, as static constants plus
 * helpers that size IN lists to a number of tag ids. Each annotation has an annotation id apart
 * from its row id and is written with a sync id. It can be flagged deleted through Q_UPDATE_DELETE
 * or removed outright through Q_DELETE. The sync read pairs each row with the tagdetails row whose
 * lifetime holds its range start. The class has no state and a private constructor, so every
 * member is reached statically.
 */
package com.garvozo.historian.gateway.types.internal.tables;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;

public class Annotations {
    public static final String TABLE = "annotations";
    public static final String ID = "id";
    public static final String TAGID = "tagid";
    public static final String TYPE = "type";
    public static final String RANGESTART = "rangestart";
    public static final String RANGEEND = "rangeend";
    public static final String DATA = "data";
    public static final String SYNCID = "syncid";
    public static final String ANNOTATIONID = "annotationid";
    public static final String DELETED = "deleted";

    /**
     * Bind order: annotation id, tag id, type, range start, range end, data, sync id; the deleted
     * column is left out.
     */
    public static final String Q_INSERT = "INSERT INTO " + TABLE + "(" + ANNOTATIONID + ", " + TAGID + ", " + TYPE + ", " + RANGESTART + ", " + RANGEEND + ", " + DATA + ", " + SYNCID + ") VALUES(?,?,?,?,?,?,?)";
    public static final String Q_DELETE = "DELETE FROM " + TABLE + " WHERE " + ANNOTATIONID + "=?";
    /**
     * Prunes by range start only, so an annotation that began before the cutoff is removed even
     * when its range end is later.
     */
    public static final String Q_DELETE_OLDER = "DELETE FROM " + TABLE + " WHERE " + RANGESTART + "<?";
    /**
     * Bind type, range start, range end, data and sync id, then the annotation id to match; the
     * row id and tag id stay as they were.
     */
    public static final String Q_UPDATE_DATA = "UPDATE " + TABLE + " SET " + TYPE + "=?, " + RANGESTART + "=?, " + RANGEEND + "=?, " + DATA + "=?, " + SYNCID + "=? WHERE " + ANNOTATIONID + "=?";
    public static final String Q_UPDATE_DELETE = "UPDATE " + TABLE + " SET " + DELETED + "=?, " + SYNCID + "=? WHERE " + ANNOTATIONID + "=?";
    /**
     * Returns the largest row id stored for one tag, or no row when the tag has no annotations.
     */
    public static final String Q_ID = "SELECT " + ID + " FROM " + TABLE + " WHERE " + TAGID + "=? ORDER BY " + ID + " DESC LIMIT 1";
    public static final String Q_SELECT_CUR_SYNCID = "SELECT max(" + SYNCID + ") FROM " + TABLE;
    /**
     * Yields a row only when the given sync id is present, so it serves as an existence check.
     */
    public static final String Q_SELECT_QUERY_SYNCID = "SELECT " + SYNCID + " FROM " + TABLE + " WHERE " + SYNCID + "=?";
    /**
     * Counts distinct sync ids at or above the parameter; for rows with sync ids 3, 3, 4 and 6 and
     * parameter 4 the result is 2.
     */
    public static final String Q_SELECT_SYNC_DATACOUNT = "SELECT count(DISTINCT " + SYNCID + ") FROM " + TABLE + " where " + SYNCID + ">=?";
    /**
     * The join keeps tagdetails rows whose lifetime holds the range start, with created inclusive
     * and retired exclusive or open when null, so each annotation maps to the path live when it
     * began; DISTINCT drops repeated rows.
     */
    public static final String Q_SYNC_READ =
            "SELECT DISTINCT a.annotationid, b.tagpath, a.deleted, a.type, a.rangestart, a.rangeend, a.data " +
            "FROM annotations a " +
                 "JOIN tagdetails b ON b.tagid=a." + TAGID + " " +
                            "  AND a."+RANGESTART+" >= b."+TagDetails.CREATED+" " +
                            "  AND (b."+TagDetails.RETIRED+" IS NULL OR a."+RANGESTART+" < b."+TagDetails.RETIRED+") " +
            "WHERE a." + SYNCID + "=?";

    private Annotations() {
    }

    /**
     * Bind order: range start and end, the same start and end again, the deleted flag, then
     * numNodes tag ids.
     */
    public static String getReadQuery(int numNodes) {
        StringBuilder qry = new StringBuilder("SELECT " +
                ID + ", " +
                ANNOTATIONID + ", " +
                TAGID + ", " +
                TYPE + ", " +
                RANGESTART + ", " +
                RANGEEND + ", " +
                DATA +
                " FROM " + TABLE +
                // Matches annotations that start or end within the query range.
                " WHERE ((" + RANGESTART + ">=? AND " + RANGESTART + " <= ?) OR (" + RANGEEND + " >= ? AND " + RANGEEND + " <= ?)) AND " + DELETED + "=? AND " + TAGID + " IN (");

        // Each tag adds "?,"; setLength then cuts the last comma, so 3 gives "IN (?,?,?)".
        qry.append("?,".repeat(Math.max(0, numNodes)));
        qry.setLength(qry.length() - 1);
        qry.append(")");
        return qry.toString();
    }

    /**
     * A null count falls back to numNodes instead of dropping the limit, so 4 tags and null give
     * LIMIT 4; the tag ids are the only bind parameters.
     */
    public static String getLatestReadQuery(int numNodes, @Nullable Integer latestCount) {
        String nodeList = String.join(",", Collections.nCopies(numNodes, "?"));

        // Latest annotation per tag, limited to the given count or else the number of tags.
        String qry =
                "SELECT " +
                        ID + ", " +
                        ANNOTATIONID + ", " +
                        TAGID + ", " +
                        TYPE + ", " +
                        RANGESTART + ", " +
                        RANGEEND + ", " +
                        DATA +
                        " FROM " + TABLE +
                        " WHERE " + TAGID + " IN (%s) " +
                        "GROUP BY " + TAGID + " " +
                        "ORDER BY " + ID + " DESC " +
                        "LIMIT %s";

        return String.format(qry, nodeList, latestCount == null ? numNodes : latestCount);
    }

    /**
     * Fills in the table name and the annotation id and row id columns; bind the new annotation id
     * first, then the row id.
     */
    public static String getUpgradeQuery() {
        return String.format("UPDATE %s SET $%s$=? WHERE $%s$=?", TABLE, ANNOTATIONID, ID);
    }
}
