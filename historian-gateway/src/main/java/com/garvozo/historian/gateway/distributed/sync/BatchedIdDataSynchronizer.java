package com.garvozo.historian.gateway.distributed.sync;

import java.util.List;

/**
 * A batched as an interface that when implemented, can
 * synchronize data in a batch given an id.
 *
 * @param <T>       the type of the data to synchronize.
 */
public interface BatchedIdDataSynchronizer<T> {

    /**
     * @param id        an ID for the batch.
     * @return          a number of batches available to sync.
     */
    int getAvailableCount(long id);

    /**
     * @param id        an ID to use for the batch.
     * @return          a batch of data.
     */
    List<T> getSyncData(long id);

}
