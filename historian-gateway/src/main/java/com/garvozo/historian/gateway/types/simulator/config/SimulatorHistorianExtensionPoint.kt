/*
 * Registers the simulator historian type under the id "SimulatorHistorian".
 * createHistorianProvider builds a SimulatorHistorian from the gateway context and the resource
 * name alone.
 */
package com.garvozo.historian.gateway.types.simulator.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.types.simulator.SimulatorHistorian
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext

object SimulatorHistorianExtensionPoint : HistorianExtensionPoint<HistorianSettings>(
  "SimulatorHistorian",
  "SimulatorHistorianExtensionPoint.HistorianType.Name",
  "SimulatorHistorianExtensionPoint.HistorianType.Description",
) {
  init {
    // Runs once, when the object is first used; the bundle is keyed by this extension point's own
    // class rather than by a settings class.
    BundleUtil.get().addBundle(SimulatorHistorianExtensionPoint::class.java)
  }

  override fun createHistorianProvider(
    context: GatewayContext,
    resource:
      DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>,
  ): Historian<HistorianSettings> {
    // The decoded config is not read here, so settings on the resource never reach the historian.
    return SimulatorHistorian(context, resource.name())
  }
}
