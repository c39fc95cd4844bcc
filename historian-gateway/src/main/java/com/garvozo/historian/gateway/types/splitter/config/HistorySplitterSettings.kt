package com.garvozo.historian.gateway.types.splitter.config

import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.ignition.common.util.TimeUnits
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey

/**
 * The config model for a History Splitter historian instance
 *
 * @property primaryHistorian The name of the primary historian to complete the split.
 *
 * @property secondaryHistorian The name of the secondary historian to complete the split.
 *
 * @property queryLimit The query restrictions to use when completing reads.
 */
public data class HistorySplitterSettings(
  @field:DescriptionKey("HistorySplitterSettings.PrimaryHistorian.Description")
  val primaryHistorian: String,

  @field:DescriptionKey("HistorySplitterSettings.SecondaryHistorian.Description")
  val secondaryHistorian: String,

  @field:DescriptionKey("HistorySplitterSettings.QueryLimit.Description")
  val queryLimit: QueryLimit = QueryLimit(),
) : HistorianSettings {

  /**
   * Defines the settings for a query range that should be enforced on this split historian.
   *
   * @property enabled True if the query range limiter should be used
   * @property size The size of the window to enforce
   * @property units The time unit for the size
   */
  public data class QueryLimit(
    @field:DescriptionKey("HistorySplitterSettings.QueryLimitEnabled.Description")
    val enabled: Boolean = false,

    @field:DescriptionKey("HistorySplitterSettings.QueryLimitSize.Description")
    val size: Int = 1,

    @field:DescriptionKey("HistorySplitterSettings.QueryLimitUnits.Description")
    val units: TimeUnits = TimeUnits.MONTH,
  )
}
