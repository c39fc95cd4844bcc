// Stand-in for the host platform: JDBC helpers.
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.sql.Types;

public final class DBUtilities {

    private DBUtilities() {
    }

    /**
     * Closes each non-null resource, ignoring failures.
     */
    public static void close(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception ignored) {
                    // nothing more to do with a resource that would not close
                }
            }
        }
    }

    /**
     * The data type that holds values of a JDBC column type.
     */
    public static DataType getTypeForJDBC(int jdbcType) {
        return switch (jdbcType) {
            case Types.BIT, Types.BOOLEAN -> DataType.Boolean;
            case Types.TINYINT, Types.SMALLINT -> DataType.Int2;
            case Types.INTEGER -> DataType.Int4;
            case Types.BIGINT -> DataType.Int8;
            case Types.REAL -> DataType.Float4;
            case Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> DataType.Float8;
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> DataType.DateTime;
            default -> DataType.String;
        };
    }
}
