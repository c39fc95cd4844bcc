/*
 * Holds this historian type's single setting, the database connection name, tagged with a
 * description key for the settings API.
 */
package com.garvozo.historian.gateway.types.widedb.config

import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey

data class WideDbHistorianSettings(
    @field:DescriptionKey("WideDbHistorianSettings.Database.Description")
    val datasource: String
) : HistorianSettings
