package com.garvozo.historian.gateway.legacy;

import com.garvozo.historian.gateway.api.Historian;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;

/**
 * TagHistoryProvider combines the legacy tag history query interface with the new Historian API.
 * <p>
 * Please see the {@link LegacyTagHistoryProviderAdapter} class for a helper
 * to implement the new API while keeping the old one.
 *
 * @deprecated Legacy interface for historians that pre-date the Historian platform API.
 */
@Deprecated
public interface TagHistoryProvider<S extends HistorianSettings> extends TagHistoryQueryInterface, Historian<S> {
}
