package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A collector for sources that cannot be collected: every node session it creates is an
 * {@link ErroredNodeSession} that answers each change with the error quality, and a collection
 * has nothing to store.
 */
public class ErroredDataCollector implements DataCollector {
    private final CollectorId collectorId;
    private final QualityCode errorQuality;

    public ErroredDataCollector(CollectorId collectorId, QualityCode errorQuality) {
        this.collectorId = collectorId;
        this.errorQuality = errorQuality;
    }

    @Override
    public DataNodeSession createNodeSession(QualifiedPath source, DataType dataType, PropertySet configuration) {
        return new ErroredNodeSession(errorQuality);
    }

    @Override
    public CompletionStage<Void> executeDataCollection(CollectionContext collectionContext) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<Void> shutdown() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CollectorId identifier() {
        return collectorId;
    }
}
