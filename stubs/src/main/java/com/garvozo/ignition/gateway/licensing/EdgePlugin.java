// Stand-in for the host platform: the paid plugins of the Edge edition. Each is available only
// with a licence that holds it; this host activates no licence, so none is available.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.gateway.model.GatewayContext;

public enum EdgePlugin {
    ENTERPRISE, SYNC;

    public boolean isAvailable(GatewayContext context) {
        return context.getLicenseManager().getPlatformLicense().isPresent();
    }
}
