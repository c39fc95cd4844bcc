// Stand-in for the host platform: a true/false column.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class BooleanField extends Field<Boolean> {

    public BooleanField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public BooleanField setDefault(boolean value) {
        setDefaultValue(value);
        return this;
    }
}
