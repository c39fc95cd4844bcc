/*
 * Brings the historian's SQLite schema on a connection up to version 8 and returns the schema
 * flags. An empty database gets every table and index created at version 8 in one pass. An
 * existing database first has its flags read, or gets a flags column added with the sys-omitted
 * bit set. It then runs one migration step per version from its stored version up to 7, in order,
 * and finally writes version 8 and the flags back to schema_info. Column retyping inside the steps
 * goes through alterColumnDataType, which rebuilds a table.
 */
package com.garvozo.historian.gateway.types.internal.util;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.UUID;

public class TableVerifier {

    /**
     * The returned Flags is the value stored in schema_info.flags: the fresh object for a new
     * database, or the read or migrated value otherwise.
     */
    public static Flags verify(Connection c) throws SQLException {
        // Each migration case i lifts the schema from version i to i+1, so this must stay one past
        // the highest case.
        int curVersion = 8;
        Flags flags = new Flags();

        // The presence of the schema_info table decides between a fresh build and a migration; a
        // zero count means a new database.
        Integer cnt = TypeUtilities.toInteger(SQLiteUtils.runScalarQuery(c, "SELECT count(*) from sqlite_master WHERE type='table' and name='schema_info'"));
        if (cnt == 0) {
            //new tables
            SQLiteUtils.runUpdateQuery(c, "CREATE TABLE schema_info(version INTEGER, created INTEGER, flags INTEGER)");
            // Stores the version, the creation time in epoch milliseconds and the raw flag bits of
            // the Flags built above.
            SQLiteUtils.runUpdateQuery(c, String.format("INSERT INTO schema_info(version, created, flags) VALUES(%d, %s, %d)",
                    curVersion,
                    System.currentTimeMillis(),
                    flags.rawValue()));

            // The composite key allows one row per tag per timestamp. A second insert of the same
            // (t_stamp, tagid) pair fails on the key.
            SQLiteUtils.runUpdateQuery(c, "CREATE TABLE tagdata(tagid TEXT, numvalue NUMERIC, strvalue TEXT, quality INTEGER, t_stamp INTEGER, syncid INTEGER DEFAULT 0, PRIMARY KEY (t_stamp, tagid)) WITHOUT ROWID");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX t_stamp_ndx ON tagdata(t_stamp)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX syncid_ndx ON tagdata(syncid)");

            SQLiteUtils.runUpdateQuery(c, "CREATE TABLE tagdetails(id INTEGER PRIMARY KEY, tagid TEXT, created INTEGER, retired INTEGER, datatype INTEGER, syncid INTEGER, tagpath TEXT)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX det_syncid_ndx ON tagdetails(syncid)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX tag_path_ndx ON tagdetails(tagpath)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX tagid_path_ndx ON tagdetails(tagid, tagpath)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX tagid_created_retired_ndx ON tagdetails(tagid, created, retired)");

            SQLiteUtils.runUpdateQuery(c, "CREATE TABLE tagproperties(tagid TEXT, name TEXT, value TEXT, datatype INTEGER)");

            SQLiteUtils.runUpdateQuery(c, "CREATE TABLE annotations(id INTEGER PRIMARY KEY, tagid TEXT, type TEXT, rangestart INTEGER, rangeend INTEGER, data TEXT, syncid INTEGER, annotationid STRING, deleted BOOLEAN DEFAULT 0)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX ann_start_ndx ON annotations(rangestart)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX ann_syncid_ndx ON annotations(syncid)");

            SQLiteUtils.runUpdateQuery(c, "CREATE TABLE metadata(tagid TEXT, t_stamp INTEGER, data TEXT, syncid INTEGER)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX meta_tagid_tstamp_ndx ON metadata(tagid, t_stamp)");
            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX meta_syncid_ndx ON metadata(syncid)");

        } else {
            //existing tables

            //Extract any existing flags. Pre v8, 'SchemaFlags.SYS_OMITTED_TAG_PATH_FLAG' was not present
            //and needs to be migrated.
            final boolean flagsColumnExists =
                    TypeUtilities.toBool(SQLiteUtils.runScalarQuery(c,
                            "SELECT COUNT(*) FROM pragma_table_info('schema_info') WHERE name = 'flags'"));
            // A stored flags value is taken as is, so a database already at version 8 keeps its
            // bits unchanged.
            if (flagsColumnExists) {
                flags = Flags.createFromValue(
                        TypeUtilities.toInteger(SQLiteUtils.runScalarQuery(c, "SELECT flags FROM schema_info")));
            } else {
                // For existing rows the added column starts as NULL. Its value is written only by
                // the final UPDATE, after all migration steps run.
                SQLiteUtils.runUpdateQuery(c, "ALTER TABLE schema_info ADD COLUMN flags INTEGER");
                //set the sys omitted flag since we're migrating table to new version schema
                flags.setFlag(SchemaFlags.SYS_OMITTED_TAG_PATH_FLAG, true);
            }

            // For example, a stored version of 5 runs cases 5, 6 and 7, while a stored version of
            // 8 skips the loop and only rewrites schema_info. A value with no matching case does
            // nothing in that pass.
            int dbVersion = TypeUtilities.toInteger(SQLiteUtils.runScalarQuery(c, "SELECT version FROM schema_info"));
            for (int i = dbVersion; i < curVersion; i++) {
                switch (i) {
                    case 1 -> {
                        SQLiteUtils.runUpdateQuery(c, "ALTER TABLE tagdata ADD COLUMN syncid INTEGER DEFAULT 0");
                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX syncid_ndx ON tagdata(syncid)");
                    }
                    case 2 -> {
                        // Step 2→3 creates annotations with an INTEGER tagid. Step 4 later retypes
                        // that column to TEXT.
                        SQLiteUtils.runUpdateQuery(c, "CREATE TABLE annotations(id INTEGER PRIMARY KEY, tagid INTEGER, type TEXT, rangestart INTEGER, rangeend INTEGER, data TEXT, syncid INTEGER)");
                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX ann_start_ndx ON annotations(rangestart)");
                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX ann_syncid_ndx ON annotations(syncid)");
                    }
                    case 3 -> {
                        SQLiteUtils.runUpdateQuery(c, "ALTER TABLE annotations ADD COLUMN annotationid STRING");
                        SQLiteUtils.runUpdateQuery(c, "ALTER TABLE annotations ADD COLUMN deleted BOOLEAN DEFAULT 0");

                        SQLiteUtils.runUpdateQuery(c, "DROP TABLE tagdetails");
                        SQLiteUtils.runUpdateQuery(c, "CREATE TABLE tagdetails(id INTEGER PRIMARY KEY, tagid INTEGER, created INTEGER, retired INTEGER, datatype INTEGER, ttl INTEGER, syncid INTEGER)");
                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX det_syncid_ndx ON tagdetails(syncid)");
                        // Step 3→4 rebuilds tagdetails from the dataType rows of tagproperties.
                        // The creation time is set to now in milliseconds, because strftime('%s')
                        // yields seconds.
                        SQLiteUtils.runUpdateQuery(c, "INSERT INTO tagdetails(tagid,created,datatype) SELECT tagid, strftime('%s','now') * 1000, value FROM tagproperties WHERE name='dataType'");
                    }
                    case 4 -> {
                        // Step 4→5 maps each old integer tag id to a new random UUID and a
                        // converted path. That mapping, held in tags_temp, is then used to rewrite
                        // tagid in every table that references tags.
                        SQLiteUtils.runUpdateQuery(c, "CREATE TABLE tags_temp(id INTEGER PRIMARY KEY, uuid TEXT, tagpath TEXT)");
                        PreparedStatement selectStmt = null;
                        PreparedStatement insertStmt = null;
                        try {
                            selectStmt = c.prepareStatement("SELECT id, tagpath FROM tags");
                            insertStmt = c.prepareStatement("INSERT INTO tags_temp(id, uuid, tagpath) VALUES (?, ?, ?)");
                            int batches = 0;
                            try (ResultSet rs = selectStmt.executeQuery()) {
                                while (rs.next()) {
                                    long id = rs.getLong(1);
                                    UUID uuid = UUID.randomUUID();
                                    // Any stored path not of the form [prov]tag throws
                                    // IllegalArgumentException here, which ends verify before the
                                    // version is updated.
                                    QualifiedPath path = PathUtils.convertToV5QualifiedPath(rs.getString(2));

                                    insertStmt.setLong(1, id);
                                    insertStmt.setString(2, uuid.toString());
                                    insertStmt.setString(3, path.toString());
                                    insertStmt.addBatch();
                                    batches++;
                                }
                            }
                            // The counter keeps executeBatch from running when the tags table had
                            // no rows.
                            if (batches > 0)
                                insertStmt.executeBatch();
                        } finally {
                            DBUtilities.close(selectStmt);
                            DBUtilities.close(insertStmt);
                        }

                        // Each tagid column is retyped to TEXT before its UUID strings are written
                        // into it.
                        alterColumnDataType(c, "tagdetails", "tagid", "TEXT");
                        SQLiteUtils.runUpdateQuery(c, "ALTER TABLE tagdetails DROP COLUMN ttl");
                        SQLiteUtils.runUpdateQuery(c, "ALTER TABLE tagdetails ADD COLUMN tagpath TEXT");
                        SQLiteUtils.runUpdateQuery(c, "ALTER TABLE tagdetails ADD COLUMN metadata TEXT");
                        // Rows whose tagid has no match in tags_temp keep their old value and get
                        // a NULL tagpath.
                        SQLiteUtils.runUpdateQuery(c, "UPDATE tagdetails AS a SET tagid = b.uuid, tagpath = b.tagpath FROM tags_temp AS b WHERE a.tagid = b.id");

                        // A single template is used for the three tables that only need tagid
                        // swapped for the UUID.
                        String sql = "UPDATE %s AS a SET tagid=b.uuid FROM tags_temp AS b WHERE a.tagid = b.id";

                        alterColumnDataType(c, "tagproperties", "tagid", "TEXT");
                        SQLiteUtils.runUpdateQuery(c, sql.formatted("tagproperties"));

                        alterColumnDataType(c, "tagdata", "tagid", "TEXT");
                        SQLiteUtils.runUpdateQuery(c, sql.formatted("tagdata"));

                        alterColumnDataType(c, "annotations", "tagid", "TEXT");
                        SQLiteUtils.runUpdateQuery(c, sql.formatted("annotations"));

                        // The temporary mapping and the old tags table are dropped only after
                        // every table has been rewritten from them.
                        SQLiteUtils.runUpdateQuery(c, "DROP TABLE tags_temp");
                        SQLiteUtils.runUpdateQuery(c, "DROP TABLE tags");

                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX tag_path_ndx ON tagdetails(tagpath)");
                    }
                    case 5 -> {
                        SQLiteUtils.runUpdateQuery(c, "CREATE TABLE metadata(tagid TEXT, t_stamp INTEGER, data TEXT, syncid INTEGER)");
                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX meta_t_stamp_ndx ON metadata(t_stamp)");
                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX meta_syncid_ndx ON metadata(syncid)");
                        // Step 5→6 moves each tagdetails metadata value, added in step 4, into its
                        // own row in the metadata table, with t_stamp set to the tag's created
                        // time. ROW_NUMBER numbers the rows 1, 2, 3 and so on in created order to
                        // fill syncid.
                        SQLiteUtils.runUpdateQuery(c, "INSERT INTO metadata(tagid, t_stamp, data, syncid) " +
                                " SELECT tagid, created, metadata, ROW_NUMBER() OVER(ORDER BY created) FROM tagdetails ORDER BY created");
                        SQLiteUtils.runUpdateQuery(c, "ALTER TABLE tagdetails DROP COLUMN metadata");
                    }
                    case 6 -> {
                        // Step 6→7 swaps in composite indexes that match the fresh schema. IF
                        // EXISTS keeps the drops from failing when an index is absent.
                        SQLiteUtils.runUpdateQuery(c, "DROP INDEX IF EXISTS tagid_ndx");
                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX tagid_path_ndx ON tagdetails(tagid, tagpath)");
                        SQLiteUtils.runUpdateQuery(c, "CREATE INDEX meta_tagid_tstamp_ndx ON metadata(tagid, t_stamp)");
                        SQLiteUtils.runUpdateQuery(c, "DROP INDEX IF EXISTS meta_t_stamp_ndx");
                    }
                    case 7 ->
                            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX tagid_created_retired_ndx ON tagdetails(tagid, created, retired)");
                }
            }
            // With no WHERE clause, every row of schema_info gets the new version and flags.
            SQLiteUtils.runUpdateQuery(c, "UPDATE schema_info SET version=%d, flags=%d".formatted(curVersion, flags.rawValue()));
        }
        return flags;
    }


    //sqlite doesn't support changing the data type of a column, so a painful workaround is needed.
    private static void alterColumnDataType(Connection c, String table, String column, String newDataType) throws SQLException {
        String tableSchema = "";
        ArrayList<String> indexSchemas = new ArrayList<>();


        // sqlite_master rows for the table and for each index on it share tbl_name. The loop keeps
        // the table's CREATE statement and collects each index's statement.
        String selectSchemaSql = "SELECT type, name, tbl_name, sql FROM sqlite_master WHERE tbl_name = '%s'".formatted(table);
        try (Statement stmt = c.createStatement();
            ResultSet rs = stmt.executeQuery(selectSchemaSql)) {
            while (rs.next()) {
                String type = rs.getString("type");
                String sql = rs.getString("sql");

                if (type.equals("table"))
                    tableSchema = sql;
                else if (type.equals("index"))
                    indexSchemas.add(sql);
            }

        }
        //save existing columns
        int leftParen = tableSchema.indexOf("(");
        int rightParen = tableSchema.lastIndexOf(")");
        // The text between the first '(' and the last ')' is split on commas that are not inside
        // parentheses. For example, "tagid INTEGER, quality INTEGER, PRIMARY KEY (t_stamp, tagid)"
        // yields three definitions, with the key clause kept whole.
        String[] columnDefinitions = tableSchema.substring(leftParen + 1, rightParen).split(",(?![^()]*+\\))");

        for (int i = 0; i < columnDefinitions.length; i++) {
            // Splitting on single spaces makes token 0 the column name and token 1 its declared
            // type. For example, "tagid INTEGER" becomes "tagid TEXT", and constraint clauses such
            // as "PRIMARY KEY (...)" match no column name.
            String[] parts = columnDefinitions[i].trim().split(" ");
            if (parts[0].equalsIgnoreCase(column)) {
                parts[1] = newDataType;  // Replace the data type with newDataType
                columnDefinitions[i] = String.join(" ", parts);
            }
        }
        String oldTable = table + "_old";

        // SQLite moves the table's indexes along with a renamed table. The later DROP removes
        // them, which frees their names for the saved statements.
        SQLiteUtils.runUpdateQuery(c, "ALTER TABLE %s RENAME TO %s".formatted(table, oldTable));
        // Definitions are rejoined in their original order, so the INSERT ... SELECT * that
        // follows lines up column for column with the old table.
        SQLiteUtils.runUpdateQuery(c, "CREATE TABLE %s(%s)".formatted(table, String.join(", ", columnDefinitions)));

        //copy table content over
        SQLiteUtils.runUpdateQuery(c, "INSERT INTO %s SELECT * FROM %s".formatted(table, oldTable));
        SQLiteUtils.runUpdateQuery(c, "DROP TABLE %s".formatted(oldTable));

        // Recreate the indices on the new table
        for (String schemas: indexSchemas)
            SQLiteUtils.runUpdateQuery(c, schemas);
    }


}
