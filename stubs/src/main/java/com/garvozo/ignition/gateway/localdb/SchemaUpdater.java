// Stand-in for the host platform: brings the tables of record types in the internal config
// database up to date. Records live in memory here, in their RecordMeta, so there is nothing to alter.
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchemaUpdater {

    private final Map<String, RecordMeta<?>> tables = new ConcurrentHashMap<>();

    public void updatePersistentRecords(RecordMeta<?>[] metas) {
        for (RecordMeta<?> meta : metas) {
            tables.put(meta.getTableName(), meta);
        }
    }
}
