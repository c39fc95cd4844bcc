// Stand-in for the host platform: the table a persistent record type is kept in, and its fields.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.List;

public class RecordMeta<R extends PersistentRecord> {

    private final Class<R> recordClass;
    private final String tableName;
    private final List<Field<?>> fields = new ArrayList<>();
    private final List<R> records = new ArrayList<>();

    public RecordMeta(Class<R> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    public Class<R> getRecordClass() {
        return recordClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field<?>> getFields() {
        return fields;
    }

    void addField(Field<?> field) {
        fields.add(field);
    }

    /**
     * The records of this type the host has read.
     */
    public List<R> getRecords() {
        return records;
    }
}
