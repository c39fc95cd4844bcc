/*
 * Declares the collector contract: create a node session for a source path with its data type and
 * configuration, run a collection for a given context, shut down, and report the collector's
 * identifier.
 */
package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.concurrent.CompletionStage;

public interface DataCollector {
    DataNodeSession createNodeSession(QualifiedPath source, DataType dataType, PropertySet configuration);

    CompletionStage<Void> executeDataCollection(CollectionContext collectionContext);

    CompletionStage<Void> shutdown();

    CollectorId identifier();
}
