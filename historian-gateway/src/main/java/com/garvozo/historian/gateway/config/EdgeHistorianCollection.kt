package com.garvozo.historian.gateway.config

import com.garvozo.historian.gateway.api.Historian
import com.garvozo.historian.gateway.api.HistorianExtensionPoint
import com.garvozo.historian.gateway.license.EdgeHistoryLicense
import com.garvozo.historian.gateway.tags.actor.HistoryActorFactory
import com.garvozo.historian.gateway.types.internal.InternalHistorian
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianExtensionPoint
import com.garvozo.historian.gateway.types.internal.util.InternalHistorianKnownProps
import com.garvozo.ignition.common.config.BasicPropertySet
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.config.SingletonResourceHandler
import com.garvozo.ignition.gateway.edgesync.config.EdgeRemoteSyncSettings
import com.garvozo.ignition.gateway.model.EdgeSystemProperties
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.model.SystemPropertiesListener
import com.garvozo.ignition.gateway.model.SystemPropertiesManager

internal class EdgeHistorianCollection(
    private val context: GatewayContext,
    actorFactory: HistoryActorFactory,
    logger: LoggerEx,
) : HistorianCollection<EdgeRemoteSyncSettings>(context, Types, actorFactory, logger) {

    /**
     * Null until the first sync-settings callback. Name changes before then only record the new
     * name.
     */
    private var historianSettings: EdgeRemoteSyncSettings? = null

    private val edgeSystemPropsListener = SystemPropertiesListener { edgeProps ->
        onEdgeSystemPropsChange(edgeProps)
    }

    private val edgeHistoryLicense: EdgeHistoryLicense = EdgeHistoryLicense.create(context)

    // system properties manager reference, used during startup and shutdown
    private val systemPropertiesManager: SystemPropertiesManager = context.systemPropertiesManager

    /**
     * Falls back to the property default. The !! throws at construction if that default is null.
     */
    private var edgeHistorianName: String? = systemPropertiesManager
        .getEdgePropertyValue(EdgeSystemProperties.HistorianName)
        ?: EdgeSystemProperties.HistorianName.defaultValue!!

    private val edgeRemoteSyncSettingsHandler: SingletonResourceHandler<EdgeRemoteSyncSettings> =
        SingletonResourceHandler.newBuilder(EdgeRemoteSyncSettings.META)
            .configurationManager(context.configurationManager)
            .onChange(::onEdgeRemoteSyncSettingsChange)
            .build()

    override fun onStartup() {
        systemPropertiesManager.addEdgeSystemPropsListener(edgeSystemPropsListener)

        edgeHistoryLicense.startup()

        edgeRemoteSyncSettingsHandler.startup()
        // Applies the current resource once, so historianSettings is set and the historian exists
        // before any later change.
        edgeRemoteSyncSettingsHandler.resource.let(::onEdgeRemoteSyncSettingsChange)
    }

    override fun onShutdown() {
        systemPropertiesManager.removeEdgeSystemPropsListener(edgeSystemPropsListener)

        edgeHistoryLicense.shutdown()

        edgeRemoteSyncSettingsHandler.shutdown()
    }

    override fun createHistorian(name: String, resource: EdgeRemoteSyncSettings): Historian<*> {
        val props = BasicPropertySet()
            .apply {
                set(InternalHistorianKnownProps.NAME, name)
                set(InternalHistorianKnownProps.MAX_POINTS, EDGE_POINT_LIMIT)
                set(InternalHistorianKnownProps.TIME_TO_LIVE_MILLIS, EDGE_TIME_LIMIT_MS)
            }

        return InternalHistorian(
            context,
            props,
            resource.historySyncSettings,
        )
    }

    // Edge Remote Sync Settings
    private fun onEdgeRemoteSyncSettingsChange(syncSettings: EdgeRemoteSyncSettings) {
        historianSettings = syncSettings

        // remove the existing historian, if it exists, then re-add it with the new settings
        edgeHistorianName?.let(::removeHistorian)

        // A blank or null name leaves no historian running. The old one has already been removed
        // above.
        edgeHistorianName?.takeIf(String::isNotBlank)?.let { name ->
            addHistorian(name, syncSettings)
        }
    }

    // System Properties
    private fun onEdgeSystemPropsChange(edgeProps: SystemPropertiesManager.PropertyMap) {
        val historianName: String? = edgeProps[EdgeSystemProperties.HistorianName]

        if (historianName != edgeHistorianName) {
            // the running historian may handle the rename itself; otherwise it is restarted
            val oldHistorianName = edgeHistorianName

            // Restart when there was no old or new name, when no historian is registered under
            // the old one, or when it refuses the rename. An accepted rename re-keys it in place.
            val restart = oldHistorianName == null || historianName == null ||
                !renameHistorian(oldHistorianName, historianName)

            // If no sync settings have arrived yet, nothing is added here. The next settings
            // change adds the historian under the stored name.
            if (restart) {
                oldHistorianName?.let(::removeHistorian)

                // there's no historian name, or the old historian doesn't exist yet,
                // so its safe to attempt to add and startup a new historian from here
                historianName
                    ?.takeIf { it.isNotBlank() }
                    ?.let { newHistorianName ->
                        historianSettings?.let { settings ->
                            addHistorian(newHistorianName, settings)
                        }
                    }
            }

            // The stored name is updated only after the restart, so removeHistorian above still
            // targets the old name.
            edgeHistorianName = historianName
        }
    }

    companion object {
        const val EDGE_POINT_LIMIT: Long = 10_000_000L
        /**
         * 35 days in milliseconds: 35 * 24 * 60 * 60 * 1000 = 3,024,000,000. This is above
         * Int.MAX_VALUE, so the 35L literal keeps the arithmetic in Long and prevents overflow.
         */
        const val EDGE_TIME_LIMIT_MS: Long = 35L * 24 * 60 * 60 * 1000

        private val Types: Array<HistorianExtensionPoint<*>> = arrayOf(InternalHistorianExtensionPoint)
    }
}
