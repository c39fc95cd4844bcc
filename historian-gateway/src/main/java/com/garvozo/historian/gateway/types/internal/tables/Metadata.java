/*
 * Names the metadata table's columns and builds its SQL. Inserts stamp each tag's metadata with a
 * time and a sync id, and the reads join tagdetails to return tag paths. The two helper methods
 * fill a query's %s with one placeholder per tag id. The sync read keeps only tag rows that were
 * live at the metadata time.
 */
package com.garvozo.historian.gateway.types.internal.tables;

import java.util.Collections;

public class Metadata {

    public static final String TABLE = "metadata";
    public static final String TAGID = "tagid";
    public static final String TSTAMP = "t_stamp";
    public static final String DATA = "data";
    public static final String SYNCID = "syncid";

    /**
     * Bind order: tag id, time, data, sync id.
     */
    public static final String Q_INSERT = "INSERT INTO " + TABLE + "(" + TAGID + ", " + TSTAMP + ", " + DATA + ", " + SYNCID + ") VALUES(?,?,?,?)";
    public static final String Q_SELECT_CUR_SYNCID = "SELECT max(" + SYNCID + ") FROM " + TABLE;
    public static final String Q_SELECT_SYNC_DATACOUNT = "SELECT count(DISTINCT " + SYNCID + ") FROM " + TABLE + " where " + SYNCID + ">=?";
    /**
     * Created is inclusive and retired exclusive, or open when null; the sync id is the one
     * parameter.
     */
    public static final String Q_SYNC_READ =
            "SELECT DISTINCT b.tagpath, a.t_stamp, a.data " +
                    "FROM metadata a " +
                    "JOIN tagdetails b ON b.tagid=a." + TAGID + " " +
                    "  AND a."+TSTAMP+" >= b."+TagDetails.CREATED+" " +
                    "  AND (b."+TagDetails.RETIRED+" IS NULL OR a."+TSTAMP+" < b."+TagDetails.RETIRED+") " +
                    "WHERE a." + SYNCID + "=?\n";

    /**
     * Bind the start and end times, both inclusive, before the tag ids that fill %s.
     */
    public static final String Q_SELECT_TIME_FOR_ID = "SELECT a." + TAGID + ", b." + TagDetails.TAGPATH + ", a." + TSTAMP + ", a." + DATA + " FROM metadata a " +
            "JOIN tagdetails b ON a.tagid=b.tagid WHERE a." + TSTAMP + " >= ? AND a." + TSTAMP + " <= ? AND a.tagid " +
            "IN (%s)\n";

    /**
     * In SQLite the bare data column comes from the row holding max(t_stamp), giving each tag's
     * newest metadata; only tag ids are bound.
     */
    public static final String Q_SELECT_LATEST_FOR_ID = "SELECT a." + TAGID + ", b." + TagDetails.TAGPATH + ", max(a." + TSTAMP + "), a." + DATA + " FROM metadata a " +
            "JOIN tagdetails b ON a.tagid=b.tagid WHERE a." + TAGID + " IN (%s) GROUP BY a." + TAGID + "\n";


    /**
     * Three nodes give "IN (?,?,?)"; the time bounds still come first when binding.
     */
    public static String getTimeBasedMetadataQuery(int numNodes) {
        return Q_SELECT_TIME_FOR_ID.formatted(String.join(",", Collections.nCopies(numNodes, "?")));
    }

    public static String getLatestSampleMetadataQuery(int numNodes) {
        return Q_SELECT_LATEST_FOR_ID.formatted(String.join(",", Collections.nCopies(numNodes, "?")));
    }
}
