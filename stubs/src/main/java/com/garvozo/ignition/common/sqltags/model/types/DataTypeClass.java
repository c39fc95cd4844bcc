// Stand-in for the host platform: the families of tag data types.
package com.garvozo.ignition.common.sqltags.model.types;

public enum DataTypeClass {
    Integer, Float, String, DateTime, DataSet;

    /**
     * The usual data type of this family.
     */
    public DataType getDataType() {
        return switch (this) {
            case Integer -> DataType.Int4;
            case Float -> DataType.Float8;
            case String -> DataType.String;
            case DateTime -> DataType.DateTime;
            case DataSet -> DataType.DataSet;
        };
    }
}
