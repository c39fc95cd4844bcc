// Stand-in for the host platform: the base of a store-and-forward sink. Its writer stores each
// batch at once; a batch the sink fails to store is reported as not taken.
package com.garvozo.ignition.gateway.storeforward.sinks;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.BatchWriter;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.List;

public abstract class AbstractSink<T> {

    private final GatewayContext context;
    protected final StorageKey storageKey;
    protected final Meter storeMetric = new Meter();
    private final PersistentFlavor<T> flavor;
    private final LoggerEx logger;
    volatile Exception fault;

    protected AbstractSink(GatewayContext context, StorageKey storageKey, PersistentFlavor<T> flavor) {
        this(context, storageKey, flavor, 0);
    }

    /**
     * The batch size bounds how much a buffering host hands over at once; this host hands on each
     * batch as it comes.
     */
    protected AbstractSink(GatewayContext context, StorageKey storageKey, PersistentFlavor<T> flavor, int batchSize) {
        this.context = context;
        this.storageKey = storageKey;
        this.flavor = flavor;
        this.logger = LoggerEx.newBuilder().mdcContext("sink", storageKey).build("storeforward.sink", getClass().getSimpleName());
    }

    public abstract void storeData(List<T> data) throws DataStorageException;

    protected abstract LocalizedString getTypeDescription();

    public GatewayContext getContext() {
        return context;
    }

    public StorageKey getStorageKey() {
        return storageKey;
    }

    public PersistentFlavor<T> getSupportedFlavor() {
        return flavor;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    /**
     * True when the sink belongs to the storage engine of the same name.
     */
    public boolean isEngineBound() {
        return false;
    }

    public boolean isAccepting() {
        return true;
    }

    public BatchWriter<T> getWriter() {
        return new BatchWriter<>() {
            @Override
            public boolean queueData(List<T> data) {
                try {
                    storeData(data);
                    fault = null;
                    return true;
                } catch (DataStorageException e) {
                    fault = e;
                    logger.error("Error storing data to sink " + storageKey, e);
                    return false;
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    public void startup() {
    }

    public final void shutdown() {
        onShutdown();
    }

    protected void onShutdown() {
    }
}
