/*
 * Marker for settings types; EMPTY suits historians that need none.
 */
package com.garvozo.historian.gateway.api.config;

public interface HistorianSettings {

    HistorianSettings EMPTY = new HistorianSettings() {};

}
