// Stand-in for the host platform: a link from a record to another record, through a key column.
package com.garvozo.ignition.gateway.localdb.persistence;

public class ReferenceField<R extends PersistentRecord> {

    private final RecordMeta<R> target;
    private final Field<?> keyField;

    public ReferenceField(RecordMeta<?> meta, RecordMeta<R> target, String name, Field<?> keyField) {
        this.target = target;
        this.keyField = keyField;
    }

    public RecordMeta<R> getTarget() {
        return target;
    }

    public Field<?> getKeyField() {
        return keyField;
    }
}
