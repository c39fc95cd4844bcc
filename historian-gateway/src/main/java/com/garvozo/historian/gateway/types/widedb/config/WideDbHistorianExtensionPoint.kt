/*
 * Defines the extension point for one historian type whose settings name a database connection.
 * Its init block ties that name to database connection resources, so that an updated reference
 * value is written into a copy of the settings, and it registers a resource bundle.
 * createHistorianProvider decodes the settings from a resource and passes them, with the gateway
 * context and resource name, to WideDbHistoryProvider.
 */
package com.garvozo.historian.gateway.types.widedb.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.types.widedb.WideDbHistoryProvider
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.datasource.DatasourceManager
import com.garvozo.ignition.gateway.model.GatewayContext
import java.util.Optional
import kotlin.jvm.optionals.getOrNull

object WideDbHistorianExtensionPoint : HistorianExtensionPoint<WideDbHistorianSettings>(
    "WideDbHistorian",
    "WideDbHistorianSettings.HistorianType.Name",
    "WideDbHistorianSettings.HistorianType.Description"
) {
    init {
        addReferenceProperty("datasource") { ref ->
            ref.targetType(DatasourceManager.DATABASE_CONNECTION_RESOURCE)
                .value { settings -> settings.datasource }
                .caseSensitive(true)
                .onUpdate { settings, value -> settings.copy(datasource = value!!) }
        }
        BundleUtil.get().addBundle(WideDbHistorianSettings::class.java)
    }

    override fun settingsType(): Optional<Class<WideDbHistorianSettings>> = Optional.of(WideDbHistorianSettings::class.java)

    override fun createHistorianProvider(
        context: GatewayContext,
        resource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>
    ): Historian<WideDbHistorianSettings> {
        val settings = getSettings(resource.config()).getOrNull()
        // Throws IllegalArgumentException naming the resource when its settings are absent.
        require(settings != null) { "Settings not found for resource: ${resource.name()}" }
        return WideDbHistoryProvider(context, resource.name(), settings)
    }
}
