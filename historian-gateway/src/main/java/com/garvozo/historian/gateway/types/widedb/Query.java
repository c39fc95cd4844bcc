/*
 * Reads rows from one database table for a group of history paths that share a table, a timestamp
 * column and an optional integer key filter, and hands them to the base executor one value at a
 * time. startReadingData first checks that the table exists. It can then run a Seed query for the
 * last row before the start and a Post query for the first row after the end, and finally opens
 * the Data query for the range. buildQuery writes each query with the data columns first and the
 * timestamp last, readData binds and runs it, and the result is wrapped in a Reader. A
 * StreamingReader turns each row into one value per column, while a NonStreamingReader copies all
 * of them into a list and closes the connection at once.
 */
package com.garvozo.historian.gateway.types.widedb;

import com.garvozo.historian.gateway.query.execution.AbstractHistoryQueryExecutor;
import com.garvozo.historian.gateway.query.execution.IndexedQualifiedValue;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Query extends AbstractHistoryQueryExecutor {
    GatewayContext context;
    String datasource;
    WideDbHistoryProvider.QueryDetails queryDetails;
    Reader reader;
    /**
     * colCount is the number of requested data columns, and dateCol equals it because the
     * timestamp is selected right after them: with three columns the timestamp has index 3 and
     * JDBC position 4.
     */
    int colCount;
    int dateCol;
    /**
     * Timestamp of the row currently being read, shared by every value of that row and updated
     * only when StreamingReader.readNext moves to a new row.
     */
    Date rowTS;
    /**
     * Set by the provider before startReadingData; only the Data query uses it, and boundary
     * queries are always read in full.
     */
    boolean streaming = false;


    public Query(GatewayContext context, String datasource, WideDbHistoryProvider.QueryDetails details, List<ColumnQueryDefinition> columns, QueryController controller, LoggerEx logger, QueryMetrics metrics) {
        super(controller, columns, logger, metrics);
        this.context = context;
        this.datasource = datasource;
        this.queryDetails = details;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }


    /**
     * Builds the SQL for one query type, throwing IllegalArgumentException for any path without a
     * column component. Example with columns a and b, timestamp t_stamp, a double-quote character
     * and key column k: SELECT "a","b","t_stamp" FROM tbl WHERE "t_stamp" >= ? and "t_stamp" <= ?
     * AND "k" = ? ORDER BY "t_stamp" ASC. readData must bind the placeholders in this same order.
     */
    protected String buildQuery(QueryType queryType, List<QualifiedPath> paths, String tsCol, DBTranslator translator) throws IllegalArgumentException {

        // Column names are wrapped in the database's column quote character.
        String qc = translator.getColumnQuoteChar();
        String ts = quoteIdentifier(tsCol, qc);

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        for (QualifiedPath p : paths) {
            String c = p.getPathComponent(WideDbHistoryProvider.COLUMN);
            if (StringUtils.isBlank(c))
                throw new IllegalArgumentException(String.format("Path '%s' does not have a column name specified.", p));
            query.append(quoteIdentifier(c, qc)).append(",");
        }
        query.append(ts);
        query.append(" FROM ").append(queryDetails.getTable()).append(" WHERE ");

        // Seed takes rows before the query start, Post takes rows after the query end, and Data
        // takes rows between them, including rows stamped exactly at the start or end.
        switch (queryType) {
            case Seed:
                query.append(ts).append(" < ?");
                break;
            case Post:
                query.append(ts).append(" > ?");
                break;
            case Data:
            default:
                query.append(ts).append(" >= ? and ").append(ts).append(" <= ?");
                break;
        }

        if (queryDetails.hasKeyCol()) {
            query.append(" AND ").append(quoteIdentifier(queryDetails.getKeyCol(), qc)).append(" = ?");
        }

        // Seed sorts descending, so its single row is the latest one before the start. Post and
        // Data sort ascending, so Post's row is the earliest after the end and data values come
        // out in time order.
        query.append(" ORDER BY ").append(ts).append(" ").append(queryType == Query.QueryType.Seed ? "DESC" : "ASC");

        String q = query.toString();
        // The finished text goes to applyLimit because the translator decides how a one-row limit
        // is written for its database.
        if (queryType == Query.QueryType.Seed || queryType == Query.QueryType.Post) {
            q = translator.applyLimit(q, 1);
        }

        return q;

    }

    /**
     * Wraps a name in the quote string and doubles any quote inside it, so with a double quote,
     * a"b becomes "a""b". An empty or null quote leaves the name unchanged.
     */
    private static String quoteIdentifier(String name, String quote) {
        if (StringUtils.isEmpty(quote))
            return name;
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * Compares case-insensitively against the datasource's table list. It throws
     * IllegalArgumentException when nothing matches or the list is null, so an unknown table fails
     * before any SQL runs.
     */
    private void checkTableName(String table) throws Exception {
        List<String> tables = context.getDatasourceManager().getMetaProvider().getTables(datasource, TableType.Table);
        if (tables != null) {
            for (String t : tables) {
                if (t != null && t.equalsIgnoreCase(table))
                    return;
            }
        }
        throw new IllegalArgumentException(String.format("Table '%s' was not found in datasource '%s'.", table, datasource));
    }

    /**
     * Runs a Seed or Post query with stream set to false, so its rows (at most one, given the
     * limit) are gathered during readData. The connection is already closed by the time
     * getAllValues returns them.
     */
    protected List<IndexedQualifiedValue> readBoundaryValue(QueryType qt, Datasource ds, String query, Integer keyVal) throws Exception {
        long start = System.currentTimeMillis();
        getLogger().tracef("(id=%s) Starting %s query: %s", getController().getQueryId(), qt, query);
        // readData also stores this reader in the reader field; the Data query started afterwards
        // replaces it.
        Reader reader = readData(qt, ds, query, keyVal, false);
        List<IndexedQualifiedValue> values;

        try {
            values = reader.getAllValues();
        } finally {
            reader.close();
        }
        getLogger().tracef("(id=%s) Finished %s query in %s, results=%s", getController().getQueryId(), qt, FormatUtil.formatDurationSince(start), values);
        return values;
    }

    /**
     * Opens a connection, binds the placeholders in the order buildQuery wrote them and wraps the
     * result set in a reader. The first timestamp is the query end for Post and the query start
     * for Seed and Data, and Data adds the query end second. The key value, when present, comes
     * last: position 2 for Seed and Post, position 3 for Data.
     */
    protected Reader readData(QueryType qt, Datasource ds, String query, Integer keyVal, boolean stream) throws Exception {
        // Execute the query and get the reader.
        SRConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ds.getConnection();
            ps = conn.prepareStatement(query);

            int pos = 1;
            ps.setTimestamp(pos++, new Timestamp(qt==QueryType.Post?getController().getQueryEnd():getController().getQueryStart()), Calendar.getInstance());

            if (qt == QueryType.Data) {
                ps.setTimestamp(pos++, new Timestamp(getController().getQueryEnd()), Calendar.getInstance());
            }

            if (keyVal != null) {
                ps.setInt(pos, keyVal);
            }

            rs = ps.executeQuery();

            // Assigns the reader field, which readNextFromSource and closeRead use after
            // startReadingData's final Data call.
            reader = stream ? new Query.StreamingReader(conn, ps, rs) : new Query.NonStreamingReader(conn, ps, rs);
            // start loads the column types; for a NonStreamingReader it also reads every row and
            // closes the database objects.
            reader.start(); // load the Column types.
        } catch (Exception e) {
            // We made it part way through opening the reader before exception - close out what we DO have.
            DBUtilities.close(rs);
            DBUtilities.close(conn, ps);
            throw e;
        }

        return reader;
    }

    @Override
    protected List<ColumnDataType> startReadingData(List<QualifiedPath> paths) throws Exception {
        colCount = getColumnNodes().size();
        dateCol = colCount; // The datetime column is the next value after the data columns.

        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        DBTranslator translator = ds.getTranslator();

        checkTableName(queryDetails.getTable());

        // A blank timestamp component falls back to a column named t_stamp.
        String tsCol = StringUtils.defaultIfBlank(queryDetails.getTsCol(), "t_stamp");

        // Check if the key filter is defined and convert the key to the proper type.
        Integer keyVal = null;
        if (queryDetails.hasKeyCol()) {
            // Only a ClassCastException from toInteger becomes the integer-key message. Without a
            // key column keyVal stays null and readData binds no key.
            try {
                keyVal = TypeUtilities.toInteger(queryDetails.getKeyVal());
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException(String.format("Invalid key value '%s' for column '%s'. Table historian only supports integer key columns", queryDetails.getKeyVal(), queryDetails.getKeyCol()));
            }
        }

        // Each boundary query opens and closes its own connection before the Data query starts.
        if (this.shouldReadBoundaryValues()) {
            setSeedValues(readBoundaryValue(QueryType.Seed, ds, buildQuery(QueryType.Seed, paths, tsCol, translator),keyVal));
            setPostValues(readBoundaryValue(QueryType.Post, ds, buildQuery(QueryType.Post, paths, tsCol, translator),keyVal));
        }


        String readQuery = buildQuery(QueryType.Data, paths, tsCol, translator);
        getLogger().debugf("(id=%s) Starting query '%s'", getController().getQueryId(), readQuery);
        this.reader = readData(QueryType.Data, ds, readQuery, keyVal, streaming);

        return reader.getColumnTypes();
    }

    @Override
    protected void closeRead() {
        if (reader != null)
            reader.close();
    }

    @Override
    protected IndexedQualifiedValue readNextFromSource() throws Exception {
        return reader.readNext();
    }

    /**
     * Chooses the WHERE clause, sort order, row limit and bound timestamps in buildQuery and
     * readData.
     */
    private enum QueryType {
        Seed,
        Post,
        Data
    }

    /**
     * A piece of code that reads rows from a DB.
     */
    protected abstract class Reader {
        /**
         * Column types are only filled in by start, from the result set metadata.
         */
        protected abstract List<ColumnDataType> getColumnTypes();

        protected void start() throws Exception {
        }

        protected void close() {
        }

        protected abstract List<IndexedQualifiedValue> getAllValues() throws Exception;

        protected abstract IndexedQualifiedValue readNext() throws Exception;

    }

    /**
     * Reads all values up front through a streaming reader, then closes the database objects right away.
     */
    protected class NonStreamingReader extends Reader {
        /**
         * The delegate keeps the column types, which stay readable after its database objects are
         * closed in start.
         */
        StreamingReader delegate;

        List<IndexedQualifiedValue> values = new ArrayList<>();
        /**
         * Index of the next value readNext returns from values.
         */
        int pos = 0;

        protected NonStreamingReader(SRConnection conn, PreparedStatement stmt, ResultSet rs) {
            delegate = new StreamingReader(conn, stmt, rs);
        }

        public List<IndexedQualifiedValue> getAllValues() {
            return values;
        }

        @Override
        protected List<ColumnDataType> getColumnTypes() {
            return delegate.getColumnTypes();
        }

        @Override
        protected void start() throws Exception {
            // close runs in finally, so the connection is released even when reading fails part
            // way.
            try {
                delegate.start();
                values = delegate.getAllValues();
            } finally {
                delegate.close();
            }
        }

        @Override
        protected IndexedQualifiedValue readNext() throws Exception {
            if (pos >= values.size())
                return null;

            return values.get(pos++);
        }

    }

    /**
     * Streams rows from the database, handing out each row's values one column at a time.
     */
    protected class StreamingReader extends Reader {
        /**
         * Closes the result set, statement and connection and clears the fields, so a later start
         * throws IllegalStateException instead of using closed objects.
         */
        protected void closeDBObjects() {
            DBUtilities.close(valueRS);
            DBUtilities.close(valueConn, valueStmt);

            valueRS = null;
            valueStmt = null;
            valueConn = null;
        }

        SRConnection valueConn = null;
        PreparedStatement valueStmt = null;
        ResultSet valueRS = null;

        List<ColumnDataType> colTypes = new ArrayList<>();
        /**
         * Index of the data column last returned; a value at or past colCount makes the next
         * readNext move to a new row.
         */
        int curCol = -1;
        /**
         * How the timestamp column is read. It switches to Integer for the rest of this reader if
         * the driver rejects getTimestamp with a Calendar.
         */
        DataTypeClass tsDt = DataTypeClass.DateTime;

        protected StreamingReader(SRConnection conn, PreparedStatement stmt, ResultSet rs) {
            this.valueConn = conn;
            this.valueStmt = stmt;
            this.valueRS = rs;
        }

        @Override
        protected List<ColumnDataType> getColumnTypes() {
            return colTypes;
        }

        protected void start() throws Exception {

            if (valueRS == null)
                throw new IllegalStateException("Query is not initialized properly, or has already been closed.");

            // Starting above colCount makes the first readNext fetch the first row: with colCount
            // 2, curCol starts at 3, is raised to 4 and then reset to 0.
            curCol = colCount + 1;

            // Process the metadata to get the column types and to skip the date column(s).
            ResultSetMetaData meta = valueRS.getMetaData();
            // The last selected column is the timestamp, so it is left out: for a, b and t_stamp
            // only two types are added.
            for (int i = 0; i < meta.getColumnCount() - 1; i++) {
                colTypes.add(ColumnDataType.create(DBUtilities.getTypeForJDBC(meta.getColumnType(i + 1))));
            }

        }

        protected List<IndexedQualifiedValue> getAllValues() throws Exception {
            List<IndexedQualifiedValue> ret = new ArrayList<>();
            IndexedQualifiedValue v = readNext();
            while (v != null) {
                ret.add(v);
                v = readNext();
            }

            return ret;
        }

        /**
         * Turns rows into one value per column. With two columns and rows R1 and R2 the calls
         * return column 0 then 1 of R1, then 0 then 1 of R2, then null. Every value gets Good
         * quality and its row's timestamp.
         */
        protected IndexedQualifiedValue readNext() throws Exception {

            curCol++;

            if (curCol >= colCount) {
                curCol = 0;
                if (valueRS.next()) { // should be next row, transposed.
                    rowTS = TypeUtilities.toDate(readFromRS(dateCol));
                } else {
                    return null;
                }
            }

            Object v = readFromRS(curCol);
            if (getLogger().isTraceEnabled())
                getLogger().tracef("(id=%s) Read value %s, rowTs=%s", getController().getQueryId(), v, rowTS);
            return new IndexedQualifiedValue(curCol, v, QualityCode.Good, rowTS);

        }

        protected void close() {
            closeDBObjects();
        }

        /**
         * Picks the getter from the metadata type class, but index dateCol uses tsDt instead.
         * Types other than Float, Integer, String and DateTime return null.
         */
        private Object readFromRS(int index) throws Exception {
            DataTypeClass dt = index == dateCol ? tsDt : colTypes.get(index).getType().getTypeClass();

            int col = index + 1; // in JDBC co-ordinates, not java ones.
            switch (dt) {
                case Float:
                    return valueRS.getDouble(col);
                case Integer:
                    return valueRS.getLong(col);
                case String:
                    return valueRS.getString(col);
                case DateTime:
                    try {
                        return valueRS.getTimestamp(col, Calendar.getInstance()); // Not all drivers support calendar :(
                    } catch (Exception e) {
                        // A failed Timestamp read on the timestamp column is retried as a long,
                        // and later rows go straight to the long read; the same failure on a data
                        // column is rethrown.
                        if (index == dateCol) {
                            tsDt = DataTypeClass.Integer;

                            return valueRS.getLong(col);
                        }
                        throw e;
                    }
                default:
                    return null;
            }

        }
    }
}
