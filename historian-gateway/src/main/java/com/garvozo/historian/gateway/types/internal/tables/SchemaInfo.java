/*
 * Names the schema_info table and its version and created columns for schema bookkeeping.
 */
package com.garvozo.historian.gateway.types.internal.tables;

public class SchemaInfo {
    public static final String TABLE = "schema_info";
    public static final String VERSION = "version";
    public static final String CREATED = "created";

    private SchemaInfo() {}
}
