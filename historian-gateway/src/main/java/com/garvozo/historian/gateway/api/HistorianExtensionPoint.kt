/*
 * Abstract extension point for historian types: each subclass, typed by its settings, builds a
 * live Historian on the gateway from a decoded provider resource. Every instance reports one
 * resource type, held in the companion object.
 */
package com.garvozo.historian.gateway.api

import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext

abstract class HistorianExtensionPoint<S: HistorianSettings>(
    typeId: String,
    nameKey: String,
    descriptionKey: String
) :
    AbstractExtensionPoint<S>(typeId, nameKey, descriptionKey) {
    /**
     * Creates a Historian object of this type, live on the gateway.
     */
    @Throws(Exception::class)
    abstract fun createHistorianProvider(
        context: GatewayContext,
        resource: DecodedResource<ExtensionPointConfig<HistorianProvider, HistorianSettings>>
    ): Historian<S>

    /**
     * Returns the companion's shared value, so all subclasses report the same resource type.
     */
    fun resourceType(): ResourceType {
        return ResourceType
    }

    companion object {
        /**
         * Lets Java callers reach the resource type as a static getter.
         */
        @JvmStatic
        val ResourceType: ResourceType = ResourceType("com.garvozo.historian", "historian-provider")
    }
}
