/*
 * Reshapes history results so each output row holds one timestamp, one tag name and one value per
 * calculation, instead of one wide row per timestamp. initColumns must run first, because it fixes
 * the calculation count and the per-path display names. calculateDataType, initializeWriter and
 * commitRows all index by those two values. Results arrive as a flat column list: column 0 is the
 * timestamp, and each path owns a consecutive run of calcs columns. commitRows walks that run for
 * each path and writes one row per path per level.
 */
package com.garvozo.historian.gateway.query.writing;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CalculationHistoryWriter extends HistoryWriter {
    String[] tagPathNames;
    int calcs;

    public CalculationHistoryWriter(String queryId, StreamingDatasetWriter writer, TagHistoryQueryParams params) {
        super(queryId, writer, params);
    }

    @Override
    protected void initColumns() throws Exception {
        List<Aggregate> aggList = getQueryParameters().getColumnAggregationModes();
        tagPathNames = new String[getQueryParameters().getPaths().size()];

        // With no per-column aggregates one calculation is assumed, which matches the single
        // fallback aggregate used in initializeWriter.
        calcs = ((aggList != null) && (!aggList.isEmpty())) ? getQueryParameters().getColumnAggregationModes().size() : 1;

        // Two leading slots hold the timestamp and tag name, then one slot per calculation; e.g. 3
        // aggregates give 5 slots.
        rowData = new Object[calcs + 2];
        // Qualities start Good, and commitRows only ever updates the calculation slots, so the
        // first two stay Good.
        rowQuality = new QualityCode[rowData.length];
        for (int i = 0; i < rowQuality.length; i++) {
            rowQuality[i] = QualityCode.Good;
        }

        List<String> aliases = getQueryParameters().getAliases();

        int aliasOffset = 0;

        // An alias list longer than the path list carries a timestamp alias first, so path i reads
        // alias i+1; e.g. 2 paths with 3 aliases map path 0 to aliases[1].
        if (aliases != null && aliases.size() > getQueryParameters().getPaths().size()) {
            aliasOffset = 1;
        }

        for (int i = 0; i < getQueryParameters().getPaths().size(); i++) {
            //handle alias override here
            if (aliases != null && aliases.size() > i + aliasOffset && !StringUtils.isBlank(aliases.get(i + aliasOffset))) {
                tagPathNames[i] = aliases.get(i + aliasOffset);
            } else {
                // A missing or blank alias falls back to the last component of the tag path.
                tagPathNames[i] = getQueryParameters().getPaths().get(i).getLastPathComponent();
            }
        }
    }

    /**
     * Merges the types of one calculation across all paths into one column type: Float wins over
     * anything, then Integer, and any other pairing becomes String. With no paths it returns
     * Float.
     */
    protected DataTypeClass calculateDataType(int calcId) {
        DataTypeClass type = null;

        for (int t = 0; t < tagPathNames.length; t++) {
            // Column 0 is the timestamp, so with 2 calcs the second calculation (calcId 1) of path
            // 1 sits at 1*2+1+1 = 4.
            int col = (t * calcs) + calcId + 1;
            DataTypeClass value = columns.get(col).getDataType();

            if (type == null) {
                type = value;
            } else if (type == DataTypeClass.Float || value == DataTypeClass.Float) {
                type = DataTypeClass.Float;
            } else if (type == DataTypeClass.Integer || value == DataTypeClass.Integer) {
                type = DataTypeClass.Integer;
            } else {
                type = DataTypeClass.String;
            }
        }

        return type == null ? DataTypeClass.Float : type;
    }

    @Override
    protected void initializeWriter() {
        String[] names = new String[rowData.length];
        Class<?>[] types = new Class[rowData.length];

        //build names and types
        List<Aggregate> aggs = getQueryParameters().getColumnAggregationModes();

        // Keeps aggs aligned with calcs, which initColumns set to 1 in this case.
        if (aggs == null || aggs.isEmpty()) {
            aggs = Collections.singletonList(getQueryParameters().getAggregationMode());
        }

        names[0] = "t_stamp";
        types[0] = Date.class;
        names[1] = "tagpath";
        types[1] = String.class;

        for (int i = 0; i < calcs; i++) {
            Aggregate el = aggs.get(i);
            // A null aggregate yields an empty column name rather than failing.
            names[i + 2] = el != null ? el.getName() : "";
            types[i + 2] = calculateDataType(i).getJavaType();
        }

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
        // Each pass is one level: a block can hold several values per column, and passes continue
        // while any calculation column reports more.
        while (anyHasMore) {
            anyHasMore = false;
            level++;
            //check for more on each tag path
            Date ts = (Date) columns.get(0).getValue(blockId, level);
            for (int tp = 0; tp < tagPathNames.length; tp++) {
                // The timestamp is read once per level from column 0 and is shared by every path's
                // row at that level.
                rowData[0] = ts;
                rowData[1] = tagPathNames[tp];
                for (int i = 0; i < calcs; i++) {
                    int col = (tp * calcs) + i + 1;
                    int resCol = i + 2;
                    rowData[resCol] = columns.get(col).getValue(blockId, level);
                    rowQuality[resCol] = columns.get(col).getQuality();
                    anyHasMore = anyHasMore || columns.get(col).hasMore();
                }
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace(String.format("(id=%s) Writing result row: [%s]/[%s]",
                            getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
                }

                writer.write(rowData, rowQuality);
                // Each written row counts toward the row limit, which throws once it is exceeded.
                incrementRowCount();
            }
        }
    }
}
