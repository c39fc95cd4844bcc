// Stand-in for the host platform: the Edge edition's one resource that says where its data is
// synced to; off until it is configured.
package com.garvozo.ignition.gateway.edgesync.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;

public final class EdgeRemoteSyncSettings {

    public static final ResourceTypeMeta<EdgeRemoteSyncSettings> META = ResourceTypeMeta.singleton(
        new ResourceType("ignition", "edge-remote-sync"), EdgeRemoteSyncSettings.class, EdgeRemoteSyncSettings::new);

    private HistorySync historySync = new HistorySync();

    public TagHistorySyncSettings getHistorySyncSettings() {
        return historySync;
    }

    /**
     * Tag history's part of the sync settings.
     */
    public static final class HistorySync implements TagHistorySyncSettings {

        private boolean enabled;
        private String serverName = "";
        private String historianName = "";
        private long syncFrequencyMs = 10_000;
        private int maxBatchSize = 10_000;
        private boolean scheduleEnabled;
        private String schedule = "";

        @Override
        public boolean isRemoteSyncEnabled() {
            return enabled;
        }

        @Override
        public String getRemoteProvider() {
            return historianName;
        }

        @Override
        public String getRemoteServer() {
            return serverName;
        }

        @Override
        public long getSyncFrequencyMS() {
            return syncFrequencyMs;
        }

        @Override
        public boolean isScheduleEnabled() {
            return scheduleEnabled;
        }

        @Override
        public String getSchedule() {
            return schedule;
        }

        @Override
        public int getMaxBatchSize() {
            return maxBatchSize;
        }
    }
}
