/*
 * Profile config carrying only the historian's type identifier.
 */
package com.garvozo.historian.gateway.api;

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;

public record HistorianProvider(String type) implements ExtensionPointProfileConfig {}
