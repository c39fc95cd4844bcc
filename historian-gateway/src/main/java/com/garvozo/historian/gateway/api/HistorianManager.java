package com.garvozo.historian.gateway.api;

import com.garvozo.historian.gateway.HistorianGatewayHook;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collection;
import java.util.Optional;

/**
 * Manages historian provider instances for the Ignition Gateway.
 *
 * <p>
 * The HistorianManager provides access to the storage and query engines of the configured historians
 * via their configured names.
 * </p>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>{@code
 * // Get the historian manager from the Gateway context
 * HistorianManager manager = HistorianManager.get(context);
 * Optional<StorageEngine> storage = manager.getStorageEngine("MyHistorian");
 * if (storage.isPresent()) {
 *     // Use the storage engine
 * } else {
 *     // Handle missing historian
 * }
 * }</pre>
 *
 * @see HistorianGatewayHook#getHistorianManager()
 */
public interface HistorianManager {

   /**
    * These are the names that getStorageEngine and getQueryEngine accept.
    */
   Collection<String> getHistorianNames();


    /**
     * Retrieves the {@link StorageEngine} of the historian with the specified name.
     *
     * @param name the name of the historian
     * @return an Optional containing the storage engine, or empty if none is available for that name
     */
    Optional<StorageEngine> getStorageEngine(String name);


    /**
     * Query counterpart of getStorageEngine, looked up by the same configured name.
     */
    Optional<QueryEngine> getQueryEngine(String name);


    /**
     * Convenience method to retrieve the {@link HistorianManager} instance from the Gateway context.
     *
     * <p>
     * This is equivalent to calling {@code HistorianGatewayHook.get(context).getHistorianManager()}.
     * </p>
     *
     * @param context the Gateway context (must not be null)
     * @return the HistorianManager instance associated with the specified context
     */
    static HistorianManager get(GatewayContext context) {
        // This returns the hook's field, which is null before the hook's setup runs or if the
        // manager's constructor threw there.
        return HistorianGatewayHook.get(context).getHistorianManager();
    }
}
