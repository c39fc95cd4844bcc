package com.garvozo.historian.gateway.api.storage.realtime;

import java.util.concurrent.CompletionStage;

/**
 * Processes collected data snapshots from a {@link DataCollector}.
 *
 * <p>A SnapshotProcessor is responsible for executing the output phase of data collection
 * sequence. Depending on the use case, the results can be written to storage,
 * used for real-time computing purposes, etc.
 * <br> An DataCollector will ensure that each collected point is processed by the SnapshotProcessor.
 * Preloaded {@link CollectedPoints} will be included, but the ordering of the contents of CollectedPoints is not guaranteed.
 * An implementation could effectively remap the snapshot structure to sort by source path and timestamp.
 * A ChangePoint logically occurs at the start of a snapshot to the first chronological point anywhere in the snapshot for a given source.
 * </p>
 *
 * Example Implementations:
 * <br> - A collector built to handle real-time computing
 * <br> - A collector that logs data to the console for debugging
 * <br> - A collector that formats the data differently depending on the destination (e.g. cloud vs local)
 * <br> - Alternative persistence mechanisms
 * <br>
 *
 * @see com.garvozo.historian.gateway.api.storage.StorageEngine
 */

@FunctionalInterface
public interface SnapshotProcessor {

    /**
     * Process a collection snapshot.
     * <br> The returned CompletionStage must be asynchronously complete to avoid blocking the data collection process.
     *
     * @param snapshot The snapshot to process
     */
    CompletionStage<Void> process(CollectionSnapshot snapshot);

}
