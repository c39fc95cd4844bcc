/*
 * Plugs the remote historian type into the gateway under the id "RemoteHistorian". When a resource
 * is decoded, createHistorianProvider pulls its RemoteHistorianSettings out of the config and
 * builds a RemoteHistorianProvider named after that resource.
 */
package com.garvozo.historian.gateway.types.remote.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.types.remote.RemoteHistorianProvider
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext
import java.util.Optional
import kotlin.jvm.optionals.getOrNull

object RemoteHistorianExtensionPoint :
  HistorianExtensionPoint<RemoteHistorianSettings>(
    "RemoteHistorian",
    "RemoteHistorianSettings.HistorianType.Name",
    "RemoteHistorianSettings.HistorianType.Description",
  ) {
    init {
      // Runs once, on first access to this object and after the superclass constructor has taken
      // the name and description keys.
      BundleUtil.get().addBundle(RemoteHistorianSettings::class.java)
    }

    override fun settingsType(): Optional<Class<RemoteHistorianSettings>> = Optional.of(RemoteHistorianSettings::class.java)

    override fun createHistorianProvider(
      context: GatewayContext,
      resource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>,
    ): Historian<RemoteHistorianSettings> {
      // If getSettings yields an empty Optional, creation stops with an IllegalArgumentException
      // naming the resource, so no provider is built without settings.
      val settings =
        getSettings(resource.config()).getOrNull()
          ?: throw IllegalArgumentException("Settings not found for resource: ${resource.name()}")

      return RemoteHistorianProvider(context, resource.name(), settings)
    }
  }
