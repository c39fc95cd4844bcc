/*
 * Registers the CSV historian type and builds CSV historian instances from stored resources. The
 * singleton passes its type id and two bundle keys to the base class, and adds the settings bundle
 * on first load. It also reports CsvHistorianSettings as its settings class.
 * createHistorianProvider then takes the settings that the base class's getSettings returns for
 * the resource config and passes them to CsvHistorian along with the context and resource name.
 */
package com.garvozo.historian.gateway.types.csv.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.types.csv.CsvHistorian
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext

import java.util.Optional

import kotlin.jvm.optionals.getOrNull

object CsvHistorianExtensionPoint : HistorianExtensionPoint<CsvHistorianSettings>(
    "CsvHistorian",
    "CsvHistorianSettings.HistorianType.Name",
    "CsvHistorianSettings.HistorianType.Description"
) {
    /**
     * Kotlin runs an object's init block once, on first access to the object, so the bundle is
     * added once per class load.
     */
    init {
        BundleUtil.get().addBundle(CsvHistorianSettings::class.java)
    }

    override fun settingsType(): Optional<Class<CsvHistorianSettings>> =
        Optional.of(CsvHistorianSettings::class.java)

    override fun createHistorianProvider(
        context: GatewayContext,
        resource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>
    ): Historian<CsvHistorianSettings> {
        // An empty Optional from getSettings becomes an IllegalArgumentException that names the
        // resource, so no historian is created without settings.
        return CsvHistorian(
            context,
            resource.name,
            getSettings(resource.config).getOrNull() ?:
            throw IllegalArgumentException("Settings not found for resource: ${resource.name}")
        )
    }
}
