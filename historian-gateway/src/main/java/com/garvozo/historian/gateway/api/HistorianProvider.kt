package com.garvozo.historian.gateway.api

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig

/**
 * Profile config that holds the type id of a historian provider.
 */
class HistorianProvider(
    private val type: String
) :
    ExtensionPointProfileConfig {
    /**
     * Returns the type id passed at construction, unchanged.
     */
    fun type(): String {
        return type
    }
}
