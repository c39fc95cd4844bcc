/*
 * Keeps the running historians in step with the historian-provider resources held by the
 * configuration manager. onStartup registers a listener and then replays every existing resource
 * through onResourceChanged, so startup and later changes share one path. A change either
 * reconfigures the running historian in place or goes to addHistorian, whose createHistorian
 * builds a disabled placeholder or a provider from the matching extension point. Renames try
 * renameHistorian first and fall back to remove and add.
 */
package com.garvozo.historian.gateway.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.api.HistorianProvider
import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.historian.gateway.tags.actor.HistoryActorFactory
import com.garvozo.historian.gateway.types.core.config.CoreHistorianExtensionPoint
import com.garvozo.historian.gateway.types.csv.config.CsvHistorianExtensionPoint
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianExtensionPoint
import com.garvozo.historian.gateway.types.remote.config.RemoteHistorianExtensionPoint
import com.garvozo.historian.gateway.types.simulator.config.SimulatorHistorianExtensionPoint
import com.garvozo.historian.gateway.types.splitter.config.HistorySplitterExtensionPoint
import com.garvozo.historian.gateway.types.widedb.config.WideDbHistorianExtensionPoint
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.config.ConfigurationManager
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext

/**
 * Resources of the historian type are cast to this alias without a runtime check of their config
 * or settings.
 */
internal typealias HistorianResource = DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>

/**
 * The historians of a standard gateway: one per historian-provider resource, of any historian
 * type, following the resources as they are added, changed and removed.
 */
internal class StandardHistorianCollection(
    private val context: GatewayContext,
    private val actorFactory: HistoryActorFactory,
    logger: LoggerEx,
) : HistorianCollection<HistorianResource>(context, Types, actorFactory, logger) {

    // The same object must be passed to add and remove, so the listener is unregistered at
    // shutdown.
    private val resourceListener = object : ConfigurationManager.ResourceListener {
        // Qualified with this@ so the call reaches the collection's private method instead of
        // recursing into this override.
        override fun onResourceChanged(name: String, resource: DecodedResource<*>?) =
            this@StandardHistorianCollection.onResourceChanged(name, resource)

        /**
         * The historian takes its new name with its data, or else restarts under it; the tags
         * collecting into it follow.
         */
        override fun onResourceRenamed(oldName: String, resource: DecodedResource<*>) {
            if (!renameHistorian(oldName, resource.name())) {
                // The old name is removed first, so the rebuilt historian is added under
                // resource.name() without the old entry left behind.
                removeHistorian(oldName)
                @Suppress("UNCHECKED_CAST")
                addHistorian(resource.name(), resource as HistorianResource)
            }
            // The actor factory is told of every rename, whether the historian was renamed in
            // place or recreated.
            actorFactory.onProfileNameChanged(oldName, resource.name())
        }
    }

    override fun onStartup() {
        val configurationManager = context.configurationManager
        configurationManager.addResourceListener(HistorianExtensionPoint.RESOURCE_TYPE, resourceListener)
        // Each resource present at startup goes through the same change path as later updates;
        // with no historian yet under that name, the reconfigure check fails and addHistorian
        // runs.
        configurationManager.getResources(HistorianExtensionPoint.RESOURCE_TYPE)
            .forEach { onResourceChanged(it.name(), it) }
    }

    override fun onShutdown() {
        // Only the listener is removed here, so no further resource changes reach this collection.
        context.configurationManager.removeResourceListener(HistorianExtensionPoint.RESOURCE_TYPE, resourceListener)
    }

    // A disabled resource gets a placeholder under its name instead of a running provider.
    override fun createHistorian(name: String, resource: HistorianResource): Historian<*> =
        if (!resource.enabled()) {
            DisabledHistorianProvider(name)
        } else {
            // The extension point is chosen by the type id stored in the resource config, and it
            // builds the provider from the whole resource.
            getHistorianType(resource.config().type()).createHistorianProvider(context, resource)
        }

    /**
     * A removed resource removes its historian. A changed one is handed to the running historian
     * when that historian has settings of the same type and takes them; otherwise the historian is
     * replaced.
     */
    @Suppress("UNCHECKED_CAST")
    private fun onResourceChanged(name: String, resource: DecodedResource<*>?) {
        // A null resource means a deletion: the historian is told first, while it can still be
        // found by name, and only then removed.
        if (resource == null) {
            getHistorian(name)?.handleResourceDeleted()
            removeHistorian(name)
            return
        }
        val historianResource = resource as HistorianResource
        val running = getHistorian(name)
        val settings = historianResource.config().settings()
        // In-place reconfiguration needs all of these: the resource enabled, a historian running
        // under the name, non-null new settings of the same class as the running ones, and
        // reconfigureHistorianSettings returning true. For example, disabling the resource or
        // switching its settings class fails the check, and the historian is rebuilt.
        val reconfigured = historianResource.enabled() && running != null && settings != null &&
            running.settings?.javaClass == settings.javaClass &&
            reconfigureHistorianSettings(running as Historian<HistorianSettings>, historianResource)
        if (!reconfigured) {
            addHistorian(name, historianResource)
        }
    }

    companion object {
        /**
         * The historian types a standard gateway supports, passed to the base class; the edge
         * collection offers only the internal type.
         */
        private val Types: Array<HistorianExtensionPoint<*>> = arrayOf(
            CoreHistorianExtensionPoint,
            InternalHistorianExtensionPoint,
            CsvHistorianExtensionPoint,
            RemoteHistorianExtensionPoint,
            HistorySplitterExtensionPoint,
            WideDbHistorianExtensionPoint,
            SimulatorHistorianExtensionPoint,
        )
    }
}
