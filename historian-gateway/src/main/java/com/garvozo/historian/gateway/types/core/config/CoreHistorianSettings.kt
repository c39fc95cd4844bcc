/*
 * Holds the core historian's configuration as immutable data classes in which every property has a
 * default, so a no-argument instance is always valid. Each property carries a DescriptionKey
 * naming its description text. The top-level settings hold the maintenance options as a nested
 * value object.
 */
package com.garvozo.historian.gateway.types.core.config

import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey

data class CoreHistorianSettings(
    @DescriptionKey("CoreHistorianSettings.PartitionInterval.Description")
    val partitionInterval: QuestDbTimeUnit = QuestDbTimeUnit.MONTH,

    @DescriptionKey("CoreHistorianSettings.DataDeduplication.Description")
    val dataDeduplication: Boolean = false,

    @DescriptionKey("CoreHistorianSettings.Category.MaintenanceSettings")
    val maintenanceSettings: MaintenanceSettings = MaintenanceSettings(),
) : HistorianSettings {

    /**
     * The maintenance age is a count paired with its own unit, so the defaults mean six months.
     * Changing one field without the other changes the period, for example a unit of DAY with the
     * age left at 6 means six days.
     */
    data class MaintenanceSettings(

        @DescriptionKey("CoreHistorianSettings.Strategy.Description")
        val strategy: Strategy = Strategy.NONE,

        @DescriptionKey("CoreHistorianSettings.ArchiveDirectory.Description")
        val directory: String = "",

        @DescriptionKey("CoreHistorianSettings.MaintenanceAgeUnit.Description")
        val maintenanceAgeUnits: QuestDbTimeUnit = QuestDbTimeUnit.MONTH,

        @DescriptionKey("CoreHistorianSettings.MaintenanceAge.Description")
        val maintenanceAge: Int = 6,
    ) {

        enum class Strategy {
            NONE,
            ARCHIVE,
            PRUNE,
        }
    }
}
