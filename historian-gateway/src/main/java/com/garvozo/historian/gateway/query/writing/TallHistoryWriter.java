/*
 * Writes history in a long layout: every column value becomes its own row of name, value, quality
 * code and timestamp, rather than one row per timestamp. initColumns fixes four row slots, and
 * initializeWriter picks one value type wide enough for all data columns. commitRows emits rows
 * through writeRow and counts each value toward the row limit. Raw queries walk the time-ordered
 * column list up to the current time, while block queries visit every data column at each level of
 * the block.
 */
package com.garvozo.historian.gateway.query.writing;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.Arrays;
import java.util.Date;

public class TallHistoryWriter extends HistoryWriter {

    /**
     * Stays String when there are no data columns.
     */
    private DataTypeClass valueType = DataTypeClass.String;

    public TallHistoryWriter(String queryId, StreamingDatasetWriter writer, TagHistoryQueryParams params) {
        super(queryId, writer, params);
    }

    @Override
    protected void initColumns() {
        rowData = new Object[4];
        // Only the value slot's quality changes per row; the others stay Good.
        rowQuality = new QualityCode[]{QualityCode.Good, QualityCode.Good, QualityCode.Good, QualityCode.Good};
    }

    //overridden to use path, value, quality and timestamp
    @Override
    protected void initializeWriter() {
        String[] names = new String[]{"path", "value", "quality", "timestamp"};
        Class<?>[] types = null;

        //discover value type
        if (columns.size() > 1) {
            // Column 0 is the timestamp, so type discovery starts at the first data column.
            valueType = columns.get(1).getDataType();

            for (int i = 2; i < columns.size(); i++) {
                DataTypeClass colType = columns.get(i).getDataType();
                if (valueType == colType) {
                    continue;
                }
                // A type whose int value is above Float's forces String and ends the scan; two
                // differing types at or below Float's widen to Float.
                if (valueType.getIntValue() > DataTypeClass.Float.getIntValue()
                        || colType.getIntValue() > DataTypeClass.Float.getIntValue()) {
                    //default to most inclusive data type
                    valueType = DataTypeClass.String;
                    break;
                }
                valueType = DataTypeClass.Float;
            }
        }
        //path - String, value - most inclusive of data types, quality - int, timestamp - date
        types = new Class<?>[]{String.class, valueType.getJavaType(), Integer.class, Date.class};

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(id=%s) Result dataset initialized with the " +
                    "following columns/data types: [%s]/[%s]", getQueryId(), Arrays.toString(names), Arrays.toString(types)));
        }
        writer.initialize(names, types, true, -1);
    }

    @Override
    protected void commitRows() throws Exception {
        boolean anyHasMore = true;
        int level = -1;
        //one output row per column value
        if (isRawQuery()) {
            // Raw rows use only level 0, because blockId here is a single sample time.
            level++;
            Date ts = (Date) columns.get(0).getValue(blockId, level);
            //iterate columns whose max available time does not exceed the current block id
            ResultNode dataNode = colList.getNext();//first node of the list ordered by max available time
            // The walk stops at the first column whose available time is past blockId, which
            // relies on the list's insertion order.
            while (dataNode != null && dataNode.maxAvailableTime() <= blockId) {
                writeRow(dataNode.getName(), dataNode.getValue(blockId, level), dataNode.getQuality(), ts);
                dataNode = dataNode.getNext();
                // Each value row counts toward the row limit.
                incrementRowCount();
            }
        } else {
            while (anyHasMore) {
                anyHasMore = false;
                level++;
                Date ts = (Date) columns.get(0).getValue(blockId, level);
                // Starts at 1 to skip the timestamp column; unlike the base class, purely
                // interpolated values are not skipped here.
                for (int i = 1; i < columns.size(); i++) {
                    ResultNode column = columns.get(i);
                    writeRow(column.getName(), column.getValue(blockId, level), column.getQuality(), ts);
                    anyHasMore = anyHasMore || column.hasMore();
                    incrementRowCount();
                }
            }
        }
    }

    /**
     * Reuses the shared row buffers: the quality code goes into the quality column, while the full
     * quality is attached to the value cell.
     */
    private void writeRow(String name, Object value, QualityCode quality, Date timestamp) throws Exception {
        rowData[0] = name;
        rowData[1] = value;
        rowData[2] = quality.getCode();
        rowData[3] = timestamp;
        rowQuality[1] = quality;
        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("(id=%s) Writing result row: [%s]/[%s]",
                    getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
        }
        writer.write(rowData, rowQuality);
    }
}
