// Stand-in for the host platform: a text column.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class StringField extends Field<String> {

    public StringField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public StringField setDefault(String value) {
        setDefaultValue(value);
        return this;
    }

    /**
     * The argument is ignored here; the host marks the column unique with it.
     */
    public StringField setUnique(boolean unique) {
        return this;
    }
}
