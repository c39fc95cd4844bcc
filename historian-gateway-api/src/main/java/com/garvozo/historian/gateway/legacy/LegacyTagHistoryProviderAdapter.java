package com.garvozo.historian.gateway.legacy;

import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

/**
 * Base class for legacy {@link TagHistoryProvider} implementations. This class adapts the new
 * {@link com.garvozo.historian.gateway.api.storage.StorageEngine StorageEngine} API to the legacy
 * {@link TagHistoryProvider} interface. {@code LegacyTagHistoryProviderAdapter} acts as a wrapper around a shared
 * {@link TagHistoryStorageEngineBridge} instance that is obtained on construction and used by the class and all of
 * its subclasses.
 *
 * @deprecated Use {@link com.garvozo.historian.gateway.api.storage.StorageEngine StorageEngine} interface
 *     directly.
 */
@Deprecated
public abstract class LegacyTagHistoryProviderAdapter<S extends HistorianSettings> implements TagHistoryProvider<S> {
    protected final GatewayContext context;
    protected final TagHistoryStorageEngineBridge storageEngine;

    /**
     * The database name defaults to the historian name.
     */
    protected LegacyTagHistoryProviderAdapter(GatewayContext context, String historianName) {
        this(context, historianName, historianName);
    }

    protected LegacyTagHistoryProviderAdapter(GatewayContext context, String historianName, String databaseName) {
        // Metadata support defaults to true when not given.
        this(context, historianName, databaseName, true);
    }

    protected LegacyTagHistoryProviderAdapter(GatewayContext context,
                                              String historianName,
                                              String databaseName,
                                              boolean metadataSupported) {
        this.context = context;

        TagHistoryStorageEngineBridge.Config config = TagHistoryStorageEngineBridge.Config.builder(historianName)
                .databaseName(databaseName)
                .metadataSupported(metadataSupported)
                .build();
        // getOrCreate may return a bridge already built for this context, so its state can be
        // shared with other adapters and their subclasses.
        storageEngine = TagHistoryStorageEngineBridge.getOrCreate(context, config);
    }

    @Override
    public boolean handleNameChange(String newName) {
        // The rename is forwarded to the bridge, and the result is always false whatever the
        // bridge does.
        storageEngine.handleRename(newName);
        return false;
    }

    /**
     * Final and never empty: every adapter exposes its bridge as the storage engine.
     */
    @Override
    public final Optional<StorageEngine> getStorageEngine() {
        return Optional.of(storageEngine);
    }
}
