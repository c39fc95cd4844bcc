// Stand-in for the host platform: the state an aggregation function keeps for one block.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class BlockContext {

    private final Map<String, Object> values = new HashMap<>();
    private final long blockStart;
    private final long blockEnd;

    public BlockContext(long blockStart, long blockEnd) {
        this.blockStart = blockStart;
        this.blockEnd = blockEnd;
    }

    public long getBlockStart() {
        return blockStart;
    }

    public long getBlockEnd() {
        return blockEnd;
    }

    /**
     * The time a block's result is stamped with: its start.
     */
    public Date getBlockTimestamp() {
        return new Date(blockStart);
    }

    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public <T> T getOrDefault(String key, Object defaultValue) {
        return (T) values.getOrDefault(key, defaultValue);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }
}
