// Stand-in for the host platform: a row of a record type, read by field; an unset field reads as
// its default.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.HashMap;
import java.util.Map;

import simpleorm.dataset.SQueryMode;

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

    public void setString(Field<?> field, String value) {
        setValue(field, value);
    }

    public boolean isNull(Field<?> field) {
        return values.get(field.getName()) == null;
    }

    public int getInt(Field<?> field) {
        Object value = get(field);
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * The enum constant named by the column (or the field's default).
     */
    public <E extends Enum<E>> E getEnum(EnumField<E> field) {
        Object value = get(field);
        return value == null || field.getEnumClass().isInstance(value) ? field.getEnumClass().cast(value)
            : Enum.valueOf(field.getEnumClass(), value.toString());
    }

    /**
     * The loaded record of the target type whose id is this record's key value.
     */
    public <R extends PersistentRecord> R findReference(ReferenceField<R> reference, SQueryMode mode) {
        Long key = getLong(reference.getKeyField());
        return reference.getTarget().getRecords().stream()
            .filter(r -> key != null && key.equals(r.getLong(r.getMeta().getFields().get(0))))
            .findFirst().orElse(null);
    }

    public boolean getBoolean(Field<?> field) {
        Object value = get(field);
        return value instanceof Boolean b ? b : value instanceof Number n && n.intValue() != 0;
    }
}
