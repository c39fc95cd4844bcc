// Stand-in for the host platform: the tag data types, each with its int value and Java type; an
// array type names the type of its elements.
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.Dataset;

import java.util.Date;

public enum DataType {
    Int1(0, Byte.class, DataTypeClass.Integer, null),
    Int2(1, Short.class, DataTypeClass.Integer, null),
    Int4(2, Integer.class, DataTypeClass.Integer, null),
    Int8(3, Long.class, DataTypeClass.Integer, null),
    Float4(4, Float.class, DataTypeClass.Float, null),
    Float8(5, Double.class, DataTypeClass.Float, null),
    Boolean(6, Boolean.class, DataTypeClass.Integer, null),
    String(7, String.class, DataTypeClass.String, null),
    DateTime(8, Date.class, DataTypeClass.DateTime, null),
    Text(9, String.class, DataTypeClass.String, null),
    DataSet(10, Dataset.class, DataTypeClass.DataSet, null),
    Int1Array(11, Byte[].class, DataTypeClass.Integer, Int1),
    Int2Array(12, Short[].class, DataTypeClass.Integer, Int2),
    Int4Array(13, Integer[].class, DataTypeClass.Integer, Int4),
    Int8Array(14, Long[].class, DataTypeClass.Integer, Int8),
    Float4Array(15, Float[].class, DataTypeClass.Float, Float4),
    Float8Array(16, Double[].class, DataTypeClass.Float, Float8),
    BooleanArray(17, Boolean[].class, DataTypeClass.Integer, Boolean),
    StringArray(18, String[].class, DataTypeClass.String, String),
    DateTimeArray(19, Date[].class, DataTypeClass.DateTime, DateTime);

    private final int intValue;
    private final Class<?> javaType;
    private final DataTypeClass typeClass;
    private final DataType componentType;

    DataType(int intValue, Class<?> javaType, DataTypeClass typeClass, DataType componentType) {
        this.intValue = intValue;
        this.javaType = javaType;
        this.typeClass = typeClass;
        this.componentType = componentType;
    }

    public int getIntValue() {
        return intValue;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public DataTypeClass getTypeClass() {
        return typeClass;
    }

    public boolean isArray() {
        return componentType != null;
    }

    /**
     * The type of an array's elements; a type that is no array is its own.
     */
    public DataType getComponentDataType() {
        return componentType == null ? this : componentType;
    }

    public boolean isNumeric() {
        return typeClass == DataTypeClass.Integer || typeClass == DataTypeClass.Float;
    }

    public boolean isFloatingPoint() {
        return typeClass == DataTypeClass.Float;
    }

    /**
     * The type stored as that int value.
     */
    public static DataType getTypeForValue(int intValue) {
        return fromIntValue(intValue);
    }

    public static DataType fromIntValue(int intValue) {
        for (DataType type : values()) {
            if (type.intValue == intValue) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown data type " + intValue);
    }

    /**
     * The first type whose Java type is the class (or a supertype of it), or null.
     */
    public static DataType getTypeForClass(Class<?> clazz) {
        for (DataType type : values()) {
            if (type.javaType.isAssignableFrom(clazz)) {
                return type;
            }
        }
        return null;
    }
}
