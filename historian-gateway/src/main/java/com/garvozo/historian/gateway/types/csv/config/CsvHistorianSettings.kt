/*
 * Carries the CSV historian's configuration. filePath has no default and must always be supplied,
 * while relativeTimestamps defaults to false.
 */
package com.garvozo.historian.gateway.types.csv.config

import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey

data class CsvHistorianSettings(
    @DescriptionKey("CsvHistorianSettings.filePath.Description")
    val filePath: String,

    @DescriptionKey("CsvHistorianSettings.relativeTs.Description")
    val relativeTimestamps: Boolean = false,
) : HistorianSettings
