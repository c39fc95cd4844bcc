// Stand-in for the host platform: the state an aggregation function keeps for a whole query column.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.HashMap;
import java.util.Map;

public class QueryContext {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.history.query.aggregation");

    private final Map<String, Object> values = new HashMap<>();
    private final TagHistoryQueryParams queryParameters;

    public QueryContext(TagHistoryQueryParams queryParameters) {
        this.queryParameters = queryParameters;
    }

    public TagHistoryQueryParams getQueryParameters() {
        return queryParameters;
    }

    public LoggerEx getLogger() {
        return LOGGER;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }
}
