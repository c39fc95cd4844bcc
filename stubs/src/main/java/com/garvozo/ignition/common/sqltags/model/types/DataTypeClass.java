// Stand-in for the host platform: the families of tag data types.
package com.garvozo.ignition.common.sqltags.model.types;

public enum DataTypeClass {
    Integer, Float, String, DateTime, DataSet;

    /**
     * The family's rank: Integer, Float, String, DateTime, DataSet.
     */
    public int getIntValue() {
        return ordinal();
    }

    /**
     * The Java type a dataset column of this family holds.
     */
    public Class<?> getJavaType() {
        return switch (this) {
            case Integer -> java.lang.Integer.class;
            case Float -> Double.class;
            case String -> java.lang.String.class;
            case DateTime -> java.util.Date.class;
            case DataSet -> com.garvozo.ignition.common.Dataset.class;
        };
    }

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
