// Stand-in for the host platform: the alarm properties by name. This host has no alarm system, so
// it knows none.
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;

public final class WellKnownAlarmPropertyDirectory {

    private WellKnownAlarmPropertyDirectory() {
    }

    public static Property<?> get(String name) {
        return null;
    }
}
