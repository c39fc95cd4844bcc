// Stand-in for the host platform: takes data for a sink.
package com.garvozo.ignition.gateway.storeforward;

import java.util.List;

public interface BatchWriter<T> extends AutoCloseable {

    /**
     * True when the sink took the data.
     */
    boolean queueData(List<T> data) throws InterruptedException;

    /**
     * How many items the writer hands on at once, for writers that buffer.
     */
    default void setBatchSize(int batchSize) {
    }

    void flush();

    @Override
    void close();
}
