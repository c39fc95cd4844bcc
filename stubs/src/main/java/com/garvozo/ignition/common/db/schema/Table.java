// Stand-in for the host platform: a database table and its columns.
package com.garvozo.ignition.common.db.schema;

import java.util.List;

public record Table(String name, List<Column> columns) {

    public List<Column> getColumns() {
        return columns;
    }
}
