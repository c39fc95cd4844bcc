// Stand-in for the host platform: a whole number column.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class LongField extends Field<Long> {

    public LongField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }
}
