// Stand-in for the host platform: the kinds of tables a database holds.
package com.garvozo.ignition.common.db.schema;

public enum TableType {
    Table, View
}
