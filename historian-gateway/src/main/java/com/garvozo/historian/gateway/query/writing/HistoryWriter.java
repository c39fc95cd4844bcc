/*
 * Streams tag history into a dataset writer, turning per-column result nodes into rows, either at
 * each raw sample time or at fixed time blocks. execute drives a fixed order: initLoader registers
 * the executor's columns after the timestamp column, initColumns sizes the row buffers, and the
 * block window is resolved. readData then pulls data and commits rows up to the earliest time all
 * columns can supply, and finalizeWriter fills the remaining blocks and finishes. blockId is the
 * shared write cursor, and colList keeps the columns sorted by available time so its head tells
 * how far rows can be written. Subclasses change the row shape by overriding initColumns,
 * initializeWriter and commitRows.
 */
package com.garvozo.historian.gateway.query.writing;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.TimestampResultNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

public class HistoryWriter implements QueryController {
    String queryId;
    TagHistoryQueryParams params;
    StreamingDatasetWriter writer;
    HistoryQueryExecutor executor = null;
    long queryStart, queryEnd;
    /**
     * Block length in ms. A negative value means raw rows at sample times, 0 means the length is
     * resolved from the executor during execute, and a positive value means fixed blocks.
     */
    long blockWindowMS;
    /**
     * Start time of the block being written; it begins at queryStart and is moved by the block
     * window or set to raw sample times.
     */
    long blockId = 0;
    //block id resolution algorithm
    BlockIdGenerator blockIdGenerator;
    boolean noPureInterpRows = false;
    //scan classes involved in this query
    protected Set<Integer> scSet = null;
    //column list
    protected List<ResultNode> columns;
    //current row data array;
    protected Object[] rowData;
    protected QualityCode[] rowQuality;
    //list of value stores in head order
    protected ResultNode colList = new ListHead();

    private long rowCount = 0;
    /**
     * Once rows pass this count, the query aborts with IllegalStateException.
     */
    private long maxRowLimit = Integer.MAX_VALUE;

    protected LoggerEx log;

    public HistoryWriter(String queryId, StreamingDatasetWriter writer, TagHistoryQueryParams params) {
        this.queryId = queryId;
        this.params = params;
        //columns are usually added rather than copied
        columns = new ArrayList<ResultNode>();
        // Column 0 is always the timestamp node and executor columns are appended after it; the
        // index math in commitRows and the subclasses relies on this.
        columns.add(new TimestampResultNode());
        this.writer = writer;
        maxRowLimit = calculateMaxRowLimit();
        //skip rows made only of interpolated values
        noPureInterpRows = params.getQueryFlags().hasFlag(8);
        blockIdGenerator = new ModernBlockIdGenerator();
        calculateBlockSize();
    }

    /**
     * Takes the largest of 1000, four times the requested size, and three rows per millisecond of
     * range; e.g. a one-hour range gives 10,800,000, far above the 2000 of a 500-row request.
     */
    protected long calculateMaxRowLimit() {
        return Math.max(1000L, Math.max(params.getReturnSize() * 4, Math.abs((params.getEndDate().getTime() - params.getStartDate().getTime()) * 3)));
    }

    protected LoggerEx getLogger() {
        //make lazy
        synchronized (this) {
            if (log == null) {
                log = LoggerEx.newBuilder().build("tags.history.query.ResultWriter");
            }
        }
        return log;
    }

    @Override
    public String getQueryId() {
        return queryId;
    }

    @Override
    public long getQueryStart() {
        return queryStart;
    }

    @Override
    public long getQueryEnd() {
        return queryEnd;
    }

    /**
     * Maps a sample time to its block start using the generator chosen in the constructor.
     */
    public long getBlockId(long time) {
        return blockIdGenerator.getBlockId(time);
    }

    public void setQueryExecutor(HistoryQueryExecutor executor) {
        this.executor = executor;
    }

    /**
     * Keeps the column both in the index-ordered list used for row layout and in the time-ordered
     * linked list used to decide how far rows can be written.
     */
    protected void registerColumn(ResultNode column) {
        columns.add(column);
        insertInList(column);
    }

    protected List<ResultNode> getColumns() {
        return columns;
    }

    /**
     * Requires setQueryExecutor beforehand; executor columns follow the timestamp column in the
     * order the executor returns them.
     */
    protected void initLoader() throws Exception {
        executor.initialize();
        for (ResultNode n : executor.getColumnNodes()) {
            registerColumn(n);
        }
    }

    //add column and row data
    protected void initColumns() throws Exception {
        // One slot per column, timestamp included; this must run after initLoader so the column
        // count is final.
        rowData = new Object[columns.size()];
        rowQuality = new QualityCode[columns.size()];
    }

    protected long getRowCount() {
        return rowCount;
    }

    /**
     * The count is taken after the write, so the row that crosses the limit has already been
     * written when the exception is thrown.
     */
    protected void incrementRowCount() {
        rowCount++;
        //raise an error
        if (rowCount > maxRowLimit) {
            throw new IllegalStateException(String.format("The maximum row limit (%d) has been reached for this query.", maxRowLimit));
        }
    }

    @Override
    public TagHistoryQueryParams getQueryParameters() {
        return params;
    }

    @Override
    public long getBlockSize() {
        return blockWindowMS;
    }

    /**
     * A zero window counts as raw only until execute replaces it with the executor's effective
     * window.
     */
    protected boolean isRawQuery() {
        return blockWindowMS <= 0;
    }

    /**
     * True only when neither a global aggregate nor any per-column aggregate is set.
     */
    private static boolean hasNoAggregation(TagHistoryQueryParams params) {
        return (params.getAggregationMode() == null && params.getColumnAggregationModes().isEmpty());
    }

    //modes:
    // raw query - just return scan results
    // block query with gap filling - number of requested rows/samples is returnSize
    // block query with no gap filling - number of samples is smaller and given by query of effective return size
    protected void calculateBlockSize() {
        queryStart = params.getStartDate().getTime();
        queryEnd = params.getEndDate().getTime();

        // An empty range is widened by 1 ms so the window division and the block loops have a
        // non-zero span.
        if (queryStart == queryEnd) {
            queryEnd += 1L;
        }

        // A negative return size or no aggregation selects raw rows.
        if (params.getReturnSize() < 0 || hasNoAggregation(params)) {
            blockWindowMS = -1L;
        } else if (params.getReturnSize() == 0) {
            blockWindowMS = 0;
        } else {
            // Rounds up so that returnSize blocks cover the range; e.g. 10,000 ms over 3 rows
            // gives 3334 ms blocks.
            blockWindowMS = (long) Math.ceil(((double) (queryEnd - queryStart) / params.getReturnSize()));
        }

        // Writing starts at the first block.
        blockId = queryStart;
    }

    public void setWriter(StreamingDatasetWriter writer) {
        this.writer = writer;
    }

    public void execute() {
        try {
            // Columns must be registered before initColumns sizes the row buffers from them.
            initLoader();
            initColumns();
            //check block window
            if (blockWindowMS == 0) {
                //get window size from column (column == data source/tag path)
                blockWindowMS = executor.getEffectiveWindowSizeMS();
                // A resolved window is raised to at least 100 ms; a negative result is left as is
                // and means raw.
                if (blockWindowMS >= 0) {
                    blockWindowMS = Math.max(blockWindowMS, 100L);
                }
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(id=%s) Using block window size of %s [%d ms].",
                        getQueryId(), blockWindowMS == Integer.MAX_VALUE ? "MAX_VALUE (natural result set, no valid scan class data, raw query will be used)" : FormatUtil.formatDuration(blockWindowMS), blockWindowMS));
            }
            // Integer.MAX_VALUE is the executor's signal for no valid scan class data, so the
            // query falls back to raw.
            if (blockWindowMS == Integer.MAX_VALUE) {
                blockWindowMS = -1L;
            }
            readData();
            finalizeWriter();

        } catch (Exception e) {
            // Calling getLogger here also makes sure the log field passed on the next line is
            // initialized.
            String loggingMessage = String.format("%sError executing historical tag read. ", getLogger().isDebugEnabled() ? "(id=" + getQueryId() + ") " : "");
            LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG, loggingMessage, e);
            // Errors are handed to the writer instead of rethrown, so callers see the failure
            // through the dataset stream.
            writer.finishWithError(e);
        }
    }

    protected void initializeWriter() {
        String[] names = new String[columns.size()];
        Class<?>[] types = new Class[columns.size()];

        List<String> aliases = params.getAliases();

        // More aliases than paths means the first alias names the timestamp.
        boolean aliasTS = false;
        if (aliases != null && aliases.size() > getQueryParameters().getPaths().size()) {
            aliasTS = true;
        }
        //set timestamp alias
        names[0] = aliasTS && !StringUtils.isBlank(aliases.get(0)) ? aliases.get(0) : columns.get(0).getName();
        types[0] = columns.get(0).getDataType().getJavaType();

        for (int i = 1; i < columns.size(); i++) {
            // With a timestamp alias, column i uses alias i; without one, column 1 uses alias 0.
            // For example, 2 paths with aliases [time, a, b] name column 1 "a".
            int aliasNdx = aliasTS ? i : i - 1;
            //handle alias override here
            if (aliases != null && aliases.size() > aliasNdx && !StringUtils.isBlank(aliases.get(aliasNdx))) {
                names[i] = aliases.get(aliasNdx);
            } else {
                names[i] = columns.get(i).getName();
            }
            types[i] = columns.get(i).getDataType().getJavaType();
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(id=%s) Result dataset initialized with the " +
                    "following columns/data types: [%s]/[%s]", getQueryId(), Arrays.toString(names), Arrays.toString(types)));
        }
        writer.initialize(names, types, true, -1);
    }

    protected void finalizeWriter() throws Exception {
        // Raw queries have no blocks to fill, so they go straight to finish.
        if (!isRawQuery()) {
            //write remaining rows if query has not been completed
            long oldRowCnt = getRowCount();
            long opStart = System.currentTimeMillis();

            // Commits each remaining block up to queryEnd, so a block query yields rows across the
            // whole range even when data ran out early.
            while (blockId < queryEnd) {
                commitRows();
                advanceBlockEnd();
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(id=%s) %d additional rows where written as part " +
                                "of the dataset finalization, and took %s.",
                        getQueryId(), getRowCount() - oldRowCnt, FormatUtil.formatDurationSince(opStart)));
            }
        }
        writer.finish();
    }

    /**
     * Marks every column, timestamp included, as completed up to time; the raw loop in readData
     * reads the next available time right after this.
     */
    protected void markCompletedTo(long time) {
        for (ResultNode n : columns) {
            n.markCompleted(time);
        }
    }

    private void readData() throws Exception {
        long opStart = System.currentTimeMillis();
        // Fails before reading if no executor was set.
        if (executor == null) {
            throw new Exception("Historical data loader not properly instantiated.");
        }
        try {
            executor.startReading();
            // The writer is initialized after reading starts and before any row is committed.
            initializeWriter();
            long lastTime;

            // Stops once the cursor passes queryEnd or the executor is exhausted; finalizeWriter
            // handles any blocks still left.
            while (blockId <= queryEnd && executor.hasMore()) {
                //returns the min max valid date returned
                lastTime = executor.processData();

                //advance time
                if (isRawQuery()) {
                    //check if an advance is possible
                    long curTime = colList.maxAvailableTime();
                    // The head reports the first listed column's available time. Raw rows are
                    // written at that time while it is positive and not past the time the executor
                    // last processed.
                    while (curTime > 0 && curTime <= lastTime) {
                        blockId = curTime;
                        commitRows();
                        markCompletedTo(curTime);
                        curTime = colList.maxAvailableTime();
                    }
                } else {
                    // A block is written only while it starts before the last processed time, no
                    // later than the head's available time, and within the range.
                    while (blockId < lastTime && blockId <= colList.maxAvailableTime() && blockId <= queryEnd) {
                        commitRows();
                        advanceBlockEnd();
                    }
                }
            }
        } finally {
            // endReading runs even when processing throws.
            executor.endReading();
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(id=%s) Write of %d rows took %s. More rows may be written " +
                    "to fill in requested result size.", getQueryId(), getRowCount(), FormatUtil.formatDurationSince(opStart)));
        }
    }

    /**
     * Writes one row per level of the current block, reading each column's value at blockId;
     * levels continue while any column reports more values.
     */
    protected void commitRows() throws Exception {
        boolean anyHasMore = true;
        int level = -1;

        // interpRow is set once per call, not per level. After a level with any non-interpolated
        // value, no later level in the same block counts as purely interpolated.
        boolean interpRow = true;
        while (anyHasMore) {
            anyHasMore = false;
            level++;
            for (int i = 0; i < columns.size(); i++) {
                rowData[i] = columns.get(i).getValue(blockId, level);
                rowQuality[i] = columns.get(i).getQuality();
                interpRow = interpRow && columns.get(i).wasValueInterpolated();
                anyHasMore = anyHasMore || columns.get(i).hasMore();
            }
            //optionally disregard rows that were purely interpolated
            if (interpRow && noPureInterpRows) {
                //log a message
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace(String.format("(id=%s) Skipping purely interpolated row: [%s]/[%s]",
                            getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
                }
                // Skipping a purely interpolated row also ends the block, so its later levels are
                // not read.
                anyHasMore = false;
            } else {
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace(String.format("(id=%s) Writing result row: [%s]/[%s]",
                            getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
                }

                writer.write(rowData, rowQuality);
                incrementRowCount();
            }
        }
    }

    protected void advanceBlockEnd() {
        // Called only in block mode, where the window is positive.
        blockId += blockWindowMS;
    }

    /**
     * Inserts in ascending maxAvailableTime order, ahead of any nodes with an equal time; e.g.
     * into times 5, 10, 10, a node at 10 lands right after 5.
     */
    protected void insertInList(ResultNode node) {
        ResultNode cur = colList;
        //scan until node has lower max valid time than current node
        while (cur.getNext() != null && cur.getNext().maxAvailableTime() < node.maxAvailableTime()) {
            cur = cur.getNext();
        }
        // Links both directions; the head's setPrevious does nothing, so only real nodes ever
        // record a previous node.
        node.setPrevious(cur);
        node.setNext(cur.getNext());
        cur.setNext(node);
        if (node.getNext() != null) {
            node.getNext().setPrevious(node);
        }
    }

    /**
     * Sentinel before the first column node that holds no data and forwards reads to the first
     * node, so an empty list reports Long.MAX_VALUE and null values.
     */
    protected class ListHead implements ResultNode {
        private ResultNode next;

        @Override
        public long maxAvailableTime() {
            return next == null ? Long.MAX_VALUE : next.maxAvailableTime();
        }

        @Override
        public void setNext(ResultNode node) {
            next = node;
        }

        @Override
        public ResultNode getNext() {
            return next;
        }

        @Override
        public ResultNode getPrevious() {
            return null;
        }

        @Override
        public void setPrevious(ResultNode node) {
            //no-op
        }

        @Override
        public String getName() {
            return next == null ? null : next.getName();
        }

        @Override
        public Object getValue(long blockId, int level) {
            return next == null ? null : next.getValue(blockId, level);
        }

        @Override
        public DataTypeClass getDataType() {
            return next == null ? null : next.getDataType();
        }

        @Override
        public boolean wasValueInterpolated() {
            return next != null && next.wasValueInterpolated();
        }

        @Override
        public QualityCode getQuality() {
            return next == null ? null : next.getQuality();
        }

        @Override
        public boolean hasMore() {
            return next != null && next.hasMore();
        }

        @Override
        public void markCompleted(long time) {
            //no-op
        }

        //for debugging
        public void printList() {
            StringBuilder b = new StringBuilder();
            ResultNode n = next;
            while (n != null) {
                // A node whose previous is the head prints NULL/HEAD, because the head's
                // getPrevious returns null.
                b.append(n.getName()).append("[")
                        .append((n.getPrevious() != null && n.getPrevious().getPrevious() != null) ? n.getPrevious().getName() : "NULL/HEAD").append(",")
                        .append(n.getNext() == null ? "null" : n.getNext().getName()).append("],");
                n = n.getNext();
            }
            System.out.println(b);
        }
    }

    /**
     * Maps a sample time to the start time of the block it belongs to.
     */
    protected interface BlockIdGenerator {
        long getBlockId(long time);
    }

    protected class LegacyBlockIdGenerator implements BlockIdGenerator {
        @Override
        public long getBlockId(long time) {
            // With one requested row, every sample goes to the single block at queryEnd.
            if (params.getReturnSize() == 1) {
                return queryEnd;
            } else {
                //optimize for common out of order time
                long incBlockId;
                if (blockWindowMS > 0) {
                    // Samples at or after the start but not after the current block go into the
                    // current block.
                    if (time >= queryStart && time <= blockId) {
                        //should move the returned time to the earliest block so out of time order samples are in the first block
                        incBlockId = blockId;
                    } else {
                        //optimized time to block id in common case
                        double multiple = 0;
                        if (time >= queryStart) {
                            // Rounds up to the next block boundary; e.g. start 0, window 1000 and
                            // time 2500 give 2, then 3, so block 3000. Times before the start map
                            // to queryStart.
                            multiple = Math.floor((time - queryStart) / blockWindowMS);
                            if (((time - queryStart) % blockWindowMS) != 0) {
                                multiple++;
                            }
                        }
                        incBlockId = queryStart + (blockWindowMS * (long) multiple);
                    }
                } else {
                    // Without a positive window, the sample time itself is the block.
                    incBlockId = time;
                }
                return incBlockId;
            }
        }
    }

    //much simpler - round down method of block id resolution
    protected class ModernBlockIdGenerator implements BlockIdGenerator {
        @Override
        public long getBlockId(long time) {
            // Times before the range map to 0.
            if (time < queryStart) {
                return 0;
            }
            if (params.getReturnSize() == 1) {
                //go to queryEnd if there is more than one block, i.e. the time is less than queryEnd
                return time < queryEnd ? queryStart : queryEnd;
            } else if (time > queryEnd) {
                //cap any out of range time to queryEnd
                return queryEnd;
            } else {
                if (blockWindowMS > 0) {
                    double multiple = 0;
                    if (time >= queryStart) {
                        // Rounds down; e.g. start 0, window 1000 and time 2500 give block 2000,
                        // while time 3000 gives 3000.
                        multiple = Math.floor((time - queryStart) / blockWindowMS);
                    }

                    return queryStart + (blockWindowMS * (long) multiple);
                }
                // Without a positive window, the time is its own block.
                return time;
            }
        }
    }
}
