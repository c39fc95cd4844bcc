package com.garvozo.historian.gateway.distributed.server;

import com.garvozo.metro.api.services.ServiceDescription;

/**
 * Provides functionality to interact with nodes running the history storage service.
 */
@ServiceDescription(
        name = "Tag History Storage Service",
        description = "Coordinate history storage transfer between gateways"
)
@FunctionalInterface
public interface TagHistoryStorageService {

    /**
     * Answers for one named historian; callers use it to decide whether to send data there.
     */
    @ServiceDescription(
            description = "Indicates whether the local historian can store new data"
    )
    boolean canAcceptData(String target);
}
