/*
 * Holds the editable configuration of the internal historian: a retention time limit, a
 * point-count limit and remote sync options. Each group is a nested data class with defaults for
 * every field, so building it with no arguments yields a complete settings object. The same object
 * also serves TagHistorySyncSettings by reading straight from remoteSync, and the sync frequency
 * is the only value it converts, from a size and unit pair into milliseconds.
 */
package com.garvozo.historian.gateway.types.internal.config

import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.ignition.common.util.TimeUnits
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings

data class InternalHistorianSettings(
    @DescriptionKey("InternalHistorianSettings.TimeLimit.Description")
    val timeLimit: TimeLimit = TimeLimit(),

    @DescriptionKey("InternalHistorianSettings.PointLimit.Description")
    val pointLimit: PointLimit = PointLimit(),

    @DescriptionKey("InternalHistorianSettings.RemoteSync.Description")
    val remoteSync: RemoteSync = RemoteSync(),
) : HistorianSettings, TagHistorySyncSettings {

    /**
     * The extension point reads this only when enabled is true, and size with sizeUnits gives the
     * retention span, one week by default.
     */
    data class TimeLimit(
        @DescriptionKey("InternalHistorianSettings.TimeLimitEnabled.Description")
        val enabled: Boolean = true,

        @DescriptionKey("InternalHistorianSettings.TimeLimitSize.Description")
        val size: Int = 1,

        @DescriptionKey("InternalHistorianSettings.TimeLimitUnits.Description")
        val sizeUnits: TimeUnits = TimeUnits.WEEK,
    )

    /**
     * When enabled is true, the extension point widens size to Long and uses it as the maximum
     * point count, which is ten million by default.
     */
    data class PointLimit(
        @DescriptionKey("InternalHistorianSettings.PointLimitEnabled.Description")
        val enabled: Boolean = true,

        @DescriptionKey("InternalHistorianSettings.PointLimitSize.Description")
        val size: Int = 10_000_000,
    )

    /**
     * Sync is off by default. serverName and historianName identify the remote target, and
     * schedule is read through isScheduleEnabled and getSchedule. syncFrequencySize with
     * syncFrequencyUnits, 10 SEC by default, sets the sync interval.
     */
    data class RemoteSync(
        @DescriptionKey("InternalHistorianSettings.RemoteSyncEnabled.Description")
        val enabled: Boolean = false,

        @DescriptionKey("InternalHistorianSettings.RemoteServerName.Description")
        val serverName: String = "",

        @DescriptionKey("InternalHistorianSettings.RemoteHistorianName.Description")
        val historianName: String = "",

        @DescriptionKey("InternalHistorianSettings.EnableSchedule.Description")
        val enableSchedule: Boolean = false,

        @DescriptionKey("InternalHistorianSettings.SyncSchedule.Description")
        val schedule: String = "",

        @DescriptionKey("InternalHistorianSettings.SyncFrequencySize.Description")
        val syncFrequencySize: Int = 10,

        @DescriptionKey("InternalHistorianSettings.SyncFrequencyUnits.Description")
        val syncFrequencyUnits: TimeUnits = TimeUnits.SEC,

        @DescriptionKey("InternalHistorianSettings.MaxBatchSize.Description")
        val maxBatchSize: Int = 10_000,
    )

    override fun isRemoteSyncEnabled() = remoteSync.enabled

    override fun getRemoteServer() = remoteSync.serverName

    override fun getRemoteProvider() = remoteSync.historianName

    /**
     * The size is widened to Double before conversion, so the defaults reach TimeUnits.toMillis as
     * 10.0 and SEC.
     */
    override fun getSyncFrequencyMS() = TimeUnits.toMillis(
        remoteSync.syncFrequencySize.toDouble(),
        remoteSync.syncFrequencyUnits,
    )

    override fun getMaxBatchSize() = remoteSync.maxBatchSize

    override fun isScheduleEnabled() = remoteSync.enableSchedule

    override fun getSchedule() = remoteSync.schedule
}
