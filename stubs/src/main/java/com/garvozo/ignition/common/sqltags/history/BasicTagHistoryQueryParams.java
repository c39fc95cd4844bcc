// Stand-in for the host platform: the plain legacy history query parameters.
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.Flags;

import java.util.Date;
import java.util.List;

public class BasicTagHistoryQueryParams implements TagHistoryQueryParams {

    private List<? extends Path> paths = List.of();
    private List<String> aliases;
    private Date startDate;
    private Date endDate;
    private int returnSize = -1;
    private Aggregate aggregationMode;
    private List<Aggregate> columnAggregationModes;
    private ReturnFormat returnFormat = ReturnFormat.Wide;
    private Flags queryFlags = new Flags();

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public List<? extends Path> getPaths() {
        return paths;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public int getReturnSize() {
        return returnSize;
    }

    @Override
    public Aggregate getAggregationMode() {
        return aggregationMode;
    }

    @Override
    public List<Aggregate> getColumnAggregationModes() {
        return columnAggregationModes;
    }

    @Override
    public ReturnFormat getReturnFormat() {
        return returnFormat;
    }

    @Override
    public Flags getQueryFlags() {
        return queryFlags;
    }

    public static final class Builder {

        private final BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams();

        public Builder paths(List<? extends Path> paths) {
            params.paths = paths;
            return this;
        }

        public Builder aliases(List<String> aliases) {
            params.aliases = aliases;
            return this;
        }

        /**
         * An empty list means no per-column aggregates.
         */
        public Builder aggregationModes(List<Aggregate> modes) {
            params.columnAggregationModes = modes == null || modes.isEmpty() ? null : modes;
            return this;
        }

        public Builder startDate(Date startDate) {
            params.startDate = startDate;
            return this;
        }

        public Builder endDate(Date endDate) {
            params.endDate = endDate;
            return this;
        }

        public Builder returnSize(int returnSize) {
            params.returnSize = returnSize;
            return this;
        }

        public Builder aggregationMode(Aggregate mode) {
            params.aggregationMode = mode;
            return this;
        }

        public Builder returnFormat(ReturnFormat format) {
            params.returnFormat = format;
            return this;
        }

        public Builder queryFlags(Flags flags) {
            params.queryFlags = flags;
            return this;
        }

        public BasicTagHistoryQueryParams build() {
            return params;
        }
    }
}
