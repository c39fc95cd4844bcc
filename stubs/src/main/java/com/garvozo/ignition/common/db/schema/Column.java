// Stand-in for the host platform: a column of a database table.
package com.garvozo.ignition.common.db.schema;

public record Column(String name, int jdbcType) {

    public String getName() {
        return name;
    }
}
