/*
 * Registers the core historian type, supplies its default settings, checks settings before they
 * are accepted and builds the CoreHistorian from a stored resource. Validation turns the
 * maintenance age into a signed count, with positive hours for hour, day and week units and
 * negative months for month and year units. It then checks that count against the partition
 * interval. Any failure inside that check, whether a missing value, a negative age, an overflow or
 * a mismatch, is reported as the one maintenance-age error.
 */
package com.garvozo.historian.gateway.types.core.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.types.core.CoreHistorian
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.model.GatewayContext

import java.util.Optional

import kotlin.jvm.optionals.getOrNull

object CoreHistorianExtensionPoint : HistorianExtensionPoint<CoreHistorianSettings>(
    "CoreHistorian",
    "CoreHistorianSettings.HistorianType.Name",
    "CoreHistorianSettings.HistorianType.Description"
) {
    init {
        BundleUtil.get().addBundle(CoreHistorianSettings::class.java)
    }

    /**
     * Each call returns a fresh settings object carrying its own defaults.
     */
    override fun defaultSettings(): Optional<CoreHistorianSettings> = Optional.of(
        CoreHistorianSettings()
    )

    override fun validate(settings: CoreHistorianSettings?, errors: ValidationErrors.Builder?) {
        // Nothing is checked when no error builder is given.
        errors?.run {
            // runCatching catches every Throwable, including the AssertionError thrown for a
            // negative age and the require failures, so all of them end up as the single message
            // below.
            val result = runCatching {
                val partitionInterval = settings?.partitionInterval
                val maintenanceAgeUnits = settings?.maintenanceSettings?.maintenanceAgeUnits
                val maintenanceAge = settings?.maintenanceSettings?.maintenanceAge
                requireNotNull(partitionInterval)
                requireNotNull(maintenanceAge)
                requireNotNull(maintenanceAgeUnits)
                validateTtlGranularity(partitionInterval, maintenanceAge.toHoursOrMonths(maintenanceAgeUnits))
            }
            check(result.isSuccess, "Maintenance age must be an integer multiple of partition interval")
        }
    }
    private fun validateTtlGranularity(partitionInterval: QuestDbTimeUnit, ttlHoursOrMonths: Int) {
        // Month-based counts arrive negative, so a negative value means month or year units. For
        // example, 2 days gives 48 hours, and 48 % 24 == 0 passes a DAY partition, while 36 hours
        // fails.
        val valid = when (partitionInterval) {
            QuestDbTimeUnit.HOUR -> return // Any value is valid
           QuestDbTimeUnit.DAY -> (ttlHoursOrMonths < 0) || (ttlHoursOrMonths % DAY_HOURS == 0)
           QuestDbTimeUnit.WEEK -> (ttlHoursOrMonths < 0) || (ttlHoursOrMonths % (DAY_HOURS * WEEK_DAYS) == 0)
           QuestDbTimeUnit.MONTH -> ttlHoursOrMonths < 0  // Only month-based values are valid
           // Year partitions need a negative month count divisible by 12: 2 years gives -24 and
           // passes, while 18 months gives -18 % 12 == -6 and fails.
           QuestDbTimeUnit.YEAR -> (ttlHoursOrMonths < 0) && (ttlHoursOrMonths % YEAR_MONTHS == 0)
        }
        require(valid) { "TTL value must be an integer multiple of partition size" }
     }

    /**
     * Converts an age in the given unit into hours (positive) or months (negated) so that one Int
     * carries both the size and the kind of unit.
     */
    private fun Int.toHoursOrMonths(partitionInterval: QuestDbTimeUnit): Int {
        if (this < 0) throw AssertionError("The value must be non-negative")
        if (this == 0) return 0
        return when (partitionInterval) {
            QuestDbTimeUnit.HOUR -> this
            QuestDbTimeUnit.DAY -> {
                // Guards the multiplication below: Int.MAX_VALUE / 24 = 89478485, so 89478486 days
                // is rejected instead of wrapping around.
                val maxDays = Int.MAX_VALUE / DAY_HOURS
                require(this <= maxDays) { "value out of range: $this days. Max value: $maxDays days" }
                this * DAY_HOURS
            }
            QuestDbTimeUnit.WEEK -> {
                // Int.MAX_VALUE / 168 = 12782640 weeks is the largest value that still fits in an
                // Int once converted to hours.
                val maxWeeks = Int.MAX_VALUE / (DAY_HOURS * WEEK_DAYS)
                require(this <= maxWeeks) { "value out of range: $this weeks. Max value: $maxWeeks weeks" }
                this * (DAY_HOURS * WEEK_DAYS)
            }
            // Months are returned negated without scaling, so they cannot overflow.
            QuestDbTimeUnit.MONTH -> -(this)
            QuestDbTimeUnit.YEAR -> {
                // Int.MAX_VALUE / 12 = 178956970 years is the most that can be turned into months.
                val maxYears = Int.MAX_VALUE / YEAR_MONTHS
                require(this <= maxYears) { "value out of range: $this years. Max value: $maxYears years" }
                -(this * YEAR_MONTHS)
            }
        }
    }

    const val DAY_HOURS = 24
    const val WEEK_DAYS = 7
    const val YEAR_MONTHS = 12

    /**
     * Builds the historian from the resource's name and decoded settings, and throws
     * IllegalArgumentException naming the resource when no settings can be decoded.
     */
    override fun createHistorianProvider(
        context: GatewayContext,
        resource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>
    ): Historian<CoreHistorianSettings> = CoreHistorian(
        context,
        resource.name(),
        getSettings(resource.config()).getOrNull() ?: throw IllegalArgumentException("Settings not found for resource: ${resource.name()}")
    )
}
