// Stand-in for the host platform: told when a licence state changes.
package com.garvozo.ignition.gateway.licensing;

public interface LicenseStateUpdateListener {

    void licenseStateUpdated(LicenseStateUpdateEvent event);
}
