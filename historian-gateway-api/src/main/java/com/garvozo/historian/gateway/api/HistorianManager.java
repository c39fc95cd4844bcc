/*
 * Looks up configured historians by name and returns their storage or query engines, reached
 * through the historian module in the gateway.
 */
package com.garvozo.historian.gateway.api;

import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collection;
import java.util.Optional;

public interface HistorianManager {

    Collection<String> getHistorianNames();

    Optional<StorageEngine> getStorageEngine(String name);

    Optional<QueryEngine> getQueryEngine(String name);

    /**
     * Delegates to the module instance found in the gateway context.
     */
    static HistorianManager get(GatewayContext context) {
        return HistorianModule.get(context).getHistorianManager();
    }

}
