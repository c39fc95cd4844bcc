/*
 * Builds five migration strategies through one shared factory, so the entries differ only in their
 * record meta, profile reference field, target extension point and the lambda that maps a record
 * to settings. Each strategy reads every record of its type, follows the reference to its provider
 * record and yields a decoded resource named and enabled like that provider. The Migrated flag on
 * the provider record is the state the strategies share: a provider whose flag is already set is
 * skipped, and migrating a provider sets it.
 */
package com.garvozo.historian.gateway.config

import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.legacy.config.CsvHistorianSettingsRecord
import com.garvozo.historian.gateway.legacy.config.HistorianProviderRecord
import com.garvozo.historian.gateway.legacy.config.InternalHistorianSettingsRecord
import com.garvozo.historian.gateway.legacy.config.RemoteHistorianSettingsRecord
import com.garvozo.historian.gateway.legacy.config.SplitterSettings
import com.garvozo.historian.gateway.legacy.config.WideDbSettingsRecord
import com.garvozo.historian.gateway.types.csv.config.CsvHistorianExtensionPoint
import com.garvozo.historian.gateway.types.csv.config.CsvHistorianSettings
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianExtensionPoint
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianSettings
import com.garvozo.historian.gateway.types.remote.config.RemoteHistorianExtensionPoint
import com.garvozo.historian.gateway.types.remote.config.RemoteHistorianSettings
import com.garvozo.historian.gateway.types.splitter.config.HistorySplitterExtensionPoint
import com.garvozo.historian.gateway.types.splitter.config.HistorySplitterSettings
import com.garvozo.historian.gateway.types.widedb.config.WideDbHistorianExtensionPoint
import com.garvozo.historian.gateway.types.widedb.config.WideDbHistorianSettings
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import simpleorm.dataset.SQueryMode

/**
 * Turns the historian profiles of the old internal config database into historian-provider
 * resources: each settings record, with the provider record it belongs to, becomes one resource of
 * the type those settings are for. Providers already migrated are skipped; the others are marked
 * migrated.
 */
@Suppress("DEPRECATION")
object HistorianMigrationStrategies {

    @JvmStatic
    fun create(): List<IdbMigrationStrategy> = listOf(
        strategy(CsvHistorianSettingsRecord.META, CsvHistorianSettingsRecord.Profile, CsvHistorianExtensionPoint) {
            // Only the file path and the relative-timestamp flag carry over from the CSV record.
            CsvHistorianSettings(it.filePath, it.isRelativeTimestamp)
        },
        strategy(InternalHistorianSettingsRecord.META, InternalHistorianSettingsRecord.Profile, InternalHistorianExtensionPoint) {
            // The record's flat columns are grouped into three nested sections: time limit, point
            // limit and remote sync. Nullable remote server, provider and schedule become empty
            // strings through orEmpty, so a record with no remote sync configured still yields
            // non-null text.
            InternalHistorianSettings(
                InternalHistorianSettings.TimeLimit(
                    it.getBoolean(InternalHistorianSettingsRecord.TimeLimitEnabled),
                    it.getInt(InternalHistorianSettingsRecord.TimeLimitSize),
                    it.getEnum(InternalHistorianSettingsRecord.TimeLimitUnits),
                ),
                InternalHistorianSettings.PointLimit(
                    it.getBoolean(InternalHistorianSettingsRecord.PointLimitEnabled),
                    it.getInt(InternalHistorianSettingsRecord.PointLimitSize),
                ),
                InternalHistorianSettings.RemoteSync(
                    it.isRemoteSyncEnabled,
                    it.remoteServer.orEmpty(),
                    it.remoteProvider.orEmpty(),
                    it.isScheduleEnabled,
                    it.schedule.orEmpty(),
                    it.getInt(InternalHistorianSettingsRecord.SendFrequency),
                    it.getEnum(InternalHistorianSettingsRecord.SendFrequencyUnits),
                    it.maxBatchSize,
                ),
            )
        },
        strategy(RemoteHistorianSettingsRecord.META, RemoteHistorianSettingsRecord.Profile, RemoteHistorianExtensionPoint) {
            // Server and provider come straight from the record's getters, while storage
            // permission and max group size are read by field.
            RemoteHistorianSettings(
                it.server,
                it.provider,
                it.getBoolean(RemoteHistorianSettingsRecord.AllowStorage),
                it.getInt(RemoteHistorianSettingsRecord.MaxGroupSize),
            )
        },
        strategy(SplitterSettings.META, SplitterSettings.Profile, HistorySplitterExtensionPoint) {
            // The two connection names are read as plain strings, and the query limit's enabled
            // flag, size and units form its nested section.
            HistorySplitterSettings(
                it.getString(SplitterSettings.ConnectionA),
                it.getString(SplitterSettings.ConnectionB),
                HistorySplitterSettings.QueryLimit(
                    it.getBoolean(SplitterSettings.QueryLimitEnabled),
                    it.getInt(SplitterSettings.QueryLimitSize),
                    it.getEnum(SplitterSettings.QueryLimitUnits),
                ),
            )
        },
        strategy(WideDbSettingsRecord.META, WideDbSettingsRecord.Profile, WideDbHistorianExtensionPoint) {
            // The datasource is a reference to another record, so it is looked up read-only and
            // only its name is kept. A missing datasource gives an empty name instead of failing.
            WideDbHistorianSettings(it.findReference(WideDbSettingsRecord.Datasource, SQueryMode.SREAD_ONLY)?.name.orEmpty())
        },
    )

    /**
     * meta lists the records to migrate, profile is the field pointing at each record's provider,
     * and type supplies the type id written into each resource.
     */
    private fun <R : PersistentRecord> strategy(
        meta: RecordMeta<R>,
        profile: ReferenceField<HistorianProviderRecord>,
        type: HistorianExtensionPoint<*>,
        toSettings: (R) -> HistorianSettings,
    ): IdbMigrationStrategy = object : IdbMigrationStrategy {
        // Every strategy reports the same historian resource type, so all of them produce
        // resources of one kind that differ by provider type id.
        override fun getResourceType() = HistorianExtensionPoint.RESOURCE_TYPE

        // mapNotNull drops skipped records, so the list holds one resource per migrated record and
        // is empty when every provider is missing or already migrated.
        override fun migrate(): List<DecodedResource<*>> = meta.records.mapNotNull { record ->
            val provider = record.findReference(profile, SQueryMode.SREAD_WRITE)
            // The provider is fetched read-write because its Migrated flag is updated below.
            if (provider == null || provider.getBoolean(HistorianProviderRecord.Migrated)) {
                null
            } else {
                // Setting the flag here is what makes a later migration pass skip this provider.
                provider.setValue(HistorianProviderRecord.Migrated, true)
                // The resource takes its name and enabled state from the provider record, and its
                // config pairs the provider type id with the settings mapped from this record.
                DecodedResource(
                    provider.name,
                    provider.isEnabled,
                    ExtensionPointConfig(HistorianProvider(type.typeId()), toSettings(record)),
                )
            }
        }
    }
}
