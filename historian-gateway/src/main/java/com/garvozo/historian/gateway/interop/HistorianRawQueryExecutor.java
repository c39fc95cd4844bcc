/*
 * Runs one raw-data query for a group of columns against the query engine, and passes itself as
 * the point processor so returned points come back through the inherited processing path. The
 * query options are built from the controller's start and end times, the keys in the inherited
 * column map, a return size that applies only to raw requests, and properties converted from the
 * legacy query flags.
 */
package com.garvozo.historian.gateway.interop;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.historian.gateway.query.HistorianDataColumn;
import com.garvozo.historian.gateway.util.HistorianUtilities;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Collection;

public class HistorianRawQueryExecutor
    extends HistorianPointQueryExecutor<AtomicPoint<?>, RawQueryKey>
    implements RawPointProcessor {

    public HistorianRawQueryExecutor(
        QueryEngine queryEngine,
        Collection<HistorianDataColumn<RawQueryKey>> historianDataColumns,
        QueryController controller
    ) {
        super(queryEngine, historianDataColumns, controller);
    }

    @Override
    protected void executeQuery() {
        // These source paths are used only in the debug log below, while the query itself is keyed
        // by the column map's keys.
        var paths = columns.stream()
            .map(c -> c.getColumnKey().source())
            .toList();

        log.debugf("(id=%s) Executing raw query for paths '%s'.", controller.getQueryId(), paths);

        // Passing this executor as the processor routes the engine's raw points into its
        // RawPointProcessor callbacks.
        queryEngine.query(
            RawQueryOptions.builder()
                .startTime(controller.getQueryStart())
                .endTime(controller.getQueryEnd())
                .addQueryKeys(columnMap.keySet())
                .returnSize(normalizeReturnSize())
                .addPropertyValues(HistorianUtilities.fromLegacyQueryFlags(controller.getQueryParameters().getQueryFlags()))
                .build(),
            this
        );
    }

    /**
     * For example, block size 0 with return size 500 gives 500, while block size 60000 or return
     * size 0 gives null.
     */
    private Integer normalizeReturnSize() {
        long blockSize = controller.getBlockSize();
        int returnSize = controller.getQueryParameters().getReturnSize();

        // A return size only applies to raw queries (no block size)
        return (blockSize <= 0 && returnSize > 0) ? returnSize : null;
    }
}
