// Stand-in for the host platform: a column of a persistent record type.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SFieldFlags;

public abstract class Field<T> {

    private final String name;
    private final List<SFieldFlags> flags;
    private T defaultValue;

    protected Field(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        this.name = name;
        this.flags = List.of(flags);
        meta.addField(this);
    }

    public String getName() {
        return name;
    }

    public List<SFieldFlags> getFlags() {
        return flags;
    }

    public T getDefault() {
        return defaultValue;
    }

    protected void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
