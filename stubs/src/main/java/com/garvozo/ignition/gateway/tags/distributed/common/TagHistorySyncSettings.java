// Stand-in for the host platform: how a local historian forwards its rows to a remote one.
package com.garvozo.ignition.gateway.tags.distributed.common;

public interface TagHistorySyncSettings {

    boolean isRemoteSyncEnabled();

    String getRemoteProvider();

    String getRemoteServer();

    long getSyncFrequencyMS();

    boolean isScheduleEnabled();

    String getSchedule();

    int getMaxBatchSize();
}
