// Stand-in for the host platform: the tag data types, each with its int value and Java type.
package com.garvozo.ignition.common.sqltags.model.types;

import java.util.Date;

public enum DataType {
    Int1(0, Byte.class, DataTypeClass.Integer),
    Int2(1, Short.class, DataTypeClass.Integer),
    Int4(2, Integer.class, DataTypeClass.Integer),
    Int8(3, Long.class, DataTypeClass.Integer),
    Float4(4, Float.class, DataTypeClass.Float),
    Float8(5, Double.class, DataTypeClass.Float),
    Boolean(6, Boolean.class, DataTypeClass.Integer),
    String(7, String.class, DataTypeClass.String),
    DateTime(8, Date.class, DataTypeClass.DateTime),
    Text(9, String.class, DataTypeClass.String),
    DataSet(10, com.garvozo.ignition.common.Dataset.class, DataTypeClass.DataSet);

    private final int intValue;
    private final Class<?> javaType;
    private final DataTypeClass typeClass;

    DataType(int intValue, Class<?> javaType, DataTypeClass typeClass) {
        this.intValue = intValue;
        this.javaType = javaType;
        this.typeClass = typeClass;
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

    public boolean isFloatingPoint() {
        return typeClass == DataTypeClass.Float;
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
