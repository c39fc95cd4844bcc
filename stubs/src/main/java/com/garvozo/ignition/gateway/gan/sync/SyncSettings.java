// Stand-in for the host platform: when a syncable runs.
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.util.Timeline;

public interface SyncSettings {

    long getExecutionDelayMS();

    Timeline getSchedule();

    boolean isScheduleEnabled();
}
