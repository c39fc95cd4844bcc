package com.garvozo.historian.gateway.types.remote.config

import com.garvozo.historian.gateway.api.config.HistorianSettings
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey

/**
 * The config model for a Remote Historian instance
 *
 * @property serverName The name of the remote Ignition server
 * @property historianName The name of the historian on the remote Ignition server
 * @property storageAllowed True if storage is allowed, false otherwise
 * @property maxGroupSize The maximum grouping size
 */
public data class RemoteHistorianSettings(
  @field:DescriptionKey("RemoteHistorianSettings.ServerName.Description")
  public val serverName: String,

  @field:DescriptionKey("RemoteHistorianSettings.RemoteHistorian.Description")
  public val historianName: String,

  @field:DescriptionKey("RemoteHistorianSettings.AllowStorage.Description")
  @get:JvmName("isStorageAllowed")
  public val storageAllowed: Boolean = true,

  @field:DescriptionKey("RemoteHistorianSettings.MaxGrouping.Description")
  public val maxGroupSize: Int = 0,
) : HistorianSettings
