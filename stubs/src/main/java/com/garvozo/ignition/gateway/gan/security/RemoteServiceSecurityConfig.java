// Stand-in for the host platform: what remote gateways may do through a service. Storage to a
// historian is allowed unless the historian is named in the system property
// "historian.remote.denyStorage" (comma separated).
package com.garvozo.ignition.gateway.gan.security;

import java.util.Arrays;

public class RemoteServiceSecurityConfig {

    public boolean canStore(String historianName) {
        return Arrays.stream(System.getProperty("historian.remote.denyStorage", "").split(","))
            .map(String::trim)
            .noneMatch(denied -> denied.equalsIgnoreCase(historianName));
    }
}
