/*
 * Runs a raw-point history query. It builds RawQueryOptions from the controller's start and end
 * times, the column keys and an optional return size, and hands them to the QueryEngine with
 * itself as the RawPointProcessor for the points. The columns, columnMap, controller and log it
 * uses are inherited.
 */
package com.garvozo.historian.gateway.interop;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.historian.gateway.query.HistorianDataColumn;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Collection;
import java.util.List;

/**
 * Main class for executing the raw point read query
 */
public class HistorianRawQueryExecutor extends HistorianPointQueryExecutor<AtomicPoint<?>, RawQueryKey>
        implements RawPointProcessor {
    public HistorianRawQueryExecutor(QueryEngine queryEngine,
                                     Collection<HistorianDataColumn<RawQueryKey>> historianDataColumns,
                                     QueryController controller) {
        super(queryEngine, historianDataColumns, controller);
    }

    @Override
    protected void executeQuery() {
        // These paths are only used for the debug log line; the query itself is keyed by
        // columnMap's keys.
        List<QualifiedPath> paths = columns.stream()
                .map(c -> c.getColumnKey().source())
                .toList();

        log.debugf("(id=%s) Executing raw query for paths '%s'.", controller.getQueryId(), paths);

        // A null return size means no limit is passed to the engine.
        queryEngine.query(RawQueryOptions.builder()
                .startTime(controller.getQueryStart())
                .endTime(controller.getQueryEnd())
                .addQueryKeys(columnMap.keySet())
                .returnSize(normalizeReturnSize())
                .build(), this);
    }

    /**
     * @return the requested return size if no block size is set and the return size is positive, otherwise null.
     */
    private Integer normalizeReturnSize() {
        long blockSize = controller.getBlockSize();
        int returnSize = controller.getQueryParameters().getReturnSize();
        // Block size 0 with return size 500 gives 500; block size 100 gives null whatever the
        // return size is.
        return blockSize <= 0 && returnSize > 0 ? returnSize : null;
    }
}
