/*
 * Registers the history splitter type under the id "HistorySplitter". When a resource is decoded,
 * createHistorianProvider reads its HistorySplitterSettings, which name the primary and secondary
 * historians and an optional query limit. It then hands those settings, the context and the
 * resource name to a HistorySplitterProvider.
 */
package com.garvozo.historian.gateway.types.splitter.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.types.splitter.HistorySplitterProvider
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext
import java.util.Optional
import kotlin.jvm.optionals.getOrNull

object HistorySplitterExtensionPoint :
  HistorianExtensionPoint<HistorySplitterSettings>(
    "HistorySplitter",
    "HistorySplitterSettings.HistorianType.Name",
    "HistorySplitterSettings.HistorianType.Description",
  ) {
    init {
      // Runs once, on first access to this object and after the superclass constructor has stored
      // the name and description keys.
      BundleUtil.get().addBundle(HistorySplitterSettings::class.java)
    }

    override fun settingsType(): Optional<Class<HistorySplitterSettings>> = Optional.of(HistorySplitterSettings::class.java)

    override fun createHistorianProvider(
      context: GatewayContext,
      resource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>,
    ): Historian<HistorySplitterSettings> {
      // An empty Optional from getSettings throws an IllegalArgumentException carrying the
      // resource name, so a provider is only built once settings exist.
      val settings =
        getSettings(resource.config()).getOrNull()
          ?: throw IllegalArgumentException("Settings not found for resource: ${resource.name()}")

      return HistorySplitterProvider(context, resource.name(), settings)
    }
  }
