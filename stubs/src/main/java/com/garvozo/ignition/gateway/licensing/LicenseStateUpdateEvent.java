// Stand-in for the host platform: tells that a licence state changed.
package com.garvozo.ignition.gateway.licensing;

public record LicenseStateUpdateEvent(String moduleId) {
}
