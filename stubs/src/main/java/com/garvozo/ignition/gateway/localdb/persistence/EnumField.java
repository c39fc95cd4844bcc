// Stand-in for the host platform: a column holding an enum constant's name.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class EnumField<E extends Enum<E>> extends Field<E> {

    private final Class<E> enumClass;

    public EnumField(RecordMeta<?> meta, String name, Class<E> enumClass, SFieldFlags... flags) {
        super(meta, name, flags);
        this.enumClass = enumClass;
    }

    public EnumField<E> setDefault(E value) {
        setDefaultValue(value);
        return this;
    }

    public Class<E> getEnumClass() {
        return enumClass;
    }
}
