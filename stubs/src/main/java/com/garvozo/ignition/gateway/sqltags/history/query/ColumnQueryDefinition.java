// Stand-in for the host platform: one column of a legacy history query.
package com.garvozo.ignition.gateway.sqltags.history.query;

public class ColumnQueryDefinition {
}
