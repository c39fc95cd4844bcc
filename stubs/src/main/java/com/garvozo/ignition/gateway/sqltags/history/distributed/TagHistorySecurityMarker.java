// Stand-in for the host platform: marks a class whose remote calls the tag history security
// config governs.
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;

public interface TagHistorySecurityMarker {

    default Object getClassSecurityConfig() {
        return new RemoteServiceSecurityConfig();
    }
}
