/*
 * Answers whether this gateway will take remote history for a named historian. Storage must be
 * permitted by the remote security settings, and a storage engine must exist under that name.
 */
package com.garvozo.historian.gateway.distributed.server;

import com.garvozo.historian.gateway.api.HistorianManager;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistorySecurityMarker;

public class TagHistoryStorageServiceImpl implements TagHistoryStorageService, TagHistorySecurityMarker {

    private final HistorianManager historianManager;

    public TagHistoryStorageServiceImpl(HistorianManager historianManager) {
        this.historianManager = historianManager;
    }

    @Override
    public boolean canAcceptData(String target) {
        // The && stops early, so the engine lookup happens only when storage is permitted.
        return ((RemoteServiceSecurityConfig) getClassSecurityConfig()).canStore(target) &&
                historianManager.getStorageEngine(target).isPresent();
    }
}
