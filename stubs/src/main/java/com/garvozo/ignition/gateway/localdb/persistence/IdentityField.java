// Stand-in for the host platform: a record's generated id column.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class IdentityField extends Field<Long> {

    public IdentityField(RecordMeta<?> meta) {
        super(meta, "Id", SFieldFlags.SPRIMARY_KEY);
    }
}
