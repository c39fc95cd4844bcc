// Stand-in for the host platform: a row of a record type, read by field; an unset field reads as
// its default.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.HashMap;
import java.util.Map;

public abstract class PersistentRecord {

    private final Map<String, Object> values = new HashMap<>();

    public abstract RecordMeta<?> getMeta();

    /**
     * Sets a field's value, as the host does when it reads a row.
     */
    public void setValue(Field<?> field, Object value) {
        values.put(field.getName(), value);
    }

    private Object get(Field<?> field) {
        Object value = values.get(field.getName());
        return value == null ? field.getDefault() : value;
    }

    public Long getLong(Field<?> field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(Field<?> field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(Field<?> field) {
        Object value = get(field);
        return value instanceof Boolean b ? b : value instanceof Number n && n.intValue() != 0;
    }
}
