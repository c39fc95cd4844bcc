/*
 * Builds internal historian instances from stored gateway resources. createHistorianProvider reads
 * the InternalHistorianSettings from a resource's config and turns the enabled limits into a
 * PropertySet keyed by InternalHistorianKnownProps. It then passes both the property set and the
 * settings to a new InternalHistorian.
 */
package com.garvozo.historian.gateway.types.internal.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.types.internal.InternalHistorian
import com.garvozo.historian.gateway.types.internal.util.InternalHistorianKnownProps
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.config.BasicPropertySet
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.util.TimeUnits
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings
import java.util.Optional
import kotlin.jvm.optionals.getOrNull

object InternalHistorianExtensionPoint : HistorianExtensionPoint<InternalHistorianSettings>(
    "InternalHistorian",
    "InternalHistorianSettings.HistorianType.Name",
    "InternalHistorianSettings.HistorianType.Description"
) {
    /**
     * Runs once, when the object is first initialized, and adds a bundle tied to the settings
     * class through BundleUtil.
     */
    init {
        BundleUtil.get().addBundle(InternalHistorianSettings::class.java)
    }

    /**
     * Every constructor default is used here, so the time and point limits start enabled and
     * remote sync starts disabled.
     */
    override fun defaultSettings() = Optional.of(InternalHistorianSettings())

    override fun createHistorianProvider(
        context: GatewayContext,
        resource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>,
    ): Historian<InternalHistorianSettings> {
        // When getSettings yields an empty Optional, no defaults are substituted; creation fails
        // with an IllegalArgumentException that names the resource.
        val settings = getSettings<InternalHistorianSettings>(resource.config()).getOrNull()
            ?: throw IllegalArgumentException("Settings not found for resource: ${resource.name()}")

        return InternalHistorian(context, buildPropertySet(resource.name(), settings), settings)
    }

    /**
     * Only enabled limits become properties, so a disabled limit leaves its key absent rather than
     * set to zero, while NAME is always present.
     */
    private fun buildPropertySet(name: String, settings: InternalHistorianSettings): PropertySet {
        val props = BasicPropertySet()
        props[InternalHistorianKnownProps.NAME] = name

        if (settings.pointLimit.enabled) {
            props[InternalHistorianKnownProps.MAX_POINTS] = settings.pointLimit.size.toLong()
        }

        if (settings.timeLimit.enabled) {
            // The size is widened to Double and converted with its unit, so the default of 1 WEEK
            // is stored as milliseconds under the time-to-live key.
            val timeLimit = TimeUnits.toMillis(settings.timeLimit.size.toDouble(), settings.timeLimit.sizeUnits)
            props[InternalHistorianKnownProps.TIME_TO_LIVE_MILLIS] = timeLimit
        }

        return props
    }
}
