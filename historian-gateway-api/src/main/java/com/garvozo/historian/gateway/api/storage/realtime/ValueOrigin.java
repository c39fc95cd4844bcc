/*
 * Two-value choice carried as the VALUE_ORIGIN property of a collection context.
 */
package com.garvozo.historian.gateway.api.storage.realtime;

public enum ValueOrigin {
	
	SOURCE_VALUE,
	OBSERVED_VALUE
}
