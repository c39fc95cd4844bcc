// Stand-in for the host platform: reads columns through the tag history service of another gateway.
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;
import com.garvozo.metro.api.services.Service;

import java.util.List;

public class RemoteTagHistoryQueryExecutor implements HistoryQueryExecutor {

    private final Service<TagHistoryService> service;
    private final List<ColumnQueryDefinition> columns;
    private final QueryController controller;
    private final LoggerEx logger;
    private final QueryMetrics metrics;
    private HistoryQueryExecutor remote;
    private long started;
    private long read;

    public RemoteTagHistoryQueryExecutor(Service<TagHistoryService> service, List<ColumnQueryDefinition> columns,
                                         QueryController controller, LoggerEx logger, QueryMetrics metrics) {
        this.service = service;
        this.columns = columns;
        this.controller = controller;
        this.logger = logger;
        this.metrics = metrics;
    }

    /**
     * The remote gateway's executor of the columns, made on first use.
     */
    private HistoryQueryExecutor remote() {
        if (remote == null) {
            remote = service.get().createQuery(columns, controller);
        }
        return remote;
    }

    @Override
    public void initialize() throws Exception {
        remote().initialize();
    }

    @Override
    public List<? extends ResultNode> getColumnNodes() {
        return remote().getColumnNodes();
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        return remote().getEffectiveWindowSizeMS();
    }

    @Override
    public void startReading() throws Exception {
        started = System.nanoTime();
        logger.debugf("Reading %d columns from the remote gateway", columns.size());
        remote.startReading();
    }

    @Override
    public boolean hasMore() {
        return remote.hasMore();
    }

    @Override
    public long nextTime() {
        return remote.nextTime();
    }

    @Override
    public long processData() throws Exception {
        read++;
        return remote.processData();
    }

    @Override
    public void endReading() {
        remote.endReading();
        if (metrics != null) {
            metrics.update(read, System.nanoTime() - started);
        }
    }
}
