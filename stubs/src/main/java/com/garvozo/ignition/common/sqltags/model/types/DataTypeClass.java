// Stand-in for the host platform: the families of tag data types.
package com.garvozo.ignition.common.sqltags.model.types;

public enum DataTypeClass {
    Integer, Float, String, DateTime, DataSet
}
