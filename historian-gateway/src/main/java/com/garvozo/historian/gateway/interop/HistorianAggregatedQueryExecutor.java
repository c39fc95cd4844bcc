/*
 * Runs aggregated history queries through the QueryEngine. It inherits column bookkeeping, value
 * buffering and the waits from HistorianPointQueryExecutor, and supplies only executeQuery.
 * executeQuery hands this object to the engine as the processor that receives the aggregated
 * points.
 */
package com.garvozo.historian.gateway.interop;

import com.garvozo.historian.common.model.TimeWindow;
import com.garvozo.historian.common.model.data.AggregatedPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.processor.AggregatedPointProcessor;
import com.garvozo.historian.gateway.query.HistorianDataColumn;
import com.garvozo.historian.gateway.util.HistorianUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Collection;
import java.util.List;

public class HistorianAggregatedQueryExecutor extends HistorianPointQueryExecutor<AggregatedPoint<?, ?>, AggregatedQueryKey>
        implements AggregatedPointProcessor {

    public HistorianAggregatedQueryExecutor(
            QueryEngine queryEngine,
            Collection<HistorianDataColumn<AggregatedQueryKey>> historianDataColumns,
            QueryController controller) {
        super(queryEngine, historianDataColumns, controller);
    }

    @Override
    protected void executeQuery() {
        // The paths are built only for the debug log, one per column, taken from each column key's
        // source.
        List<QualifiedPath> paths = columns.stream()
                .map(c -> c.getColumnKey().source())
                .toList();
        log.debugf("(id=%s) Executing aggregated query for paths '%s'.", controller.getQueryId(), paths);

        // The query keys come from the multimap's key set, so a key shared by several columns is
        // requested once. The window length is the controller's block size in milliseconds; for
        // example, a block size of 60000 gives one-minute windows.
        queryEngine.query(
                AggregatedQueryOptions.builder()
                        .startTime(controller.getQueryStart())
                        .endTime(controller.getQueryEnd())
                        .addQueryKeys(columnMap.keySet())
                        .withTimeWindow(TimeWindow.ofMillis(controller.getBlockSize()))
                        .addPropertyValues(HistorianUtilities.fromLegacyQueryFlags(controller.getQueryParameters().getQueryFlags()))
                        .build(),
                this
        );
    }

}
