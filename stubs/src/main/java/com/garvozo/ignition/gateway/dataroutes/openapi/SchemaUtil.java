// Stand-in for the host platform: the schema of a route's items, the JSON type of each record
// component.
package com.garvozo.ignition.gateway.dataroutes.openapi;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SchemaUtil {

    private SchemaUtil() {
    }

    public static Map<String, String> fromType(Class<? extends Record> type) {
        Map<String, String> schema = new LinkedHashMap<>();
        for (var component : type.getRecordComponents()) {
            Class<?> javaType = component.getType();
            schema.put(component.getName(), Number.class.isAssignableFrom(javaType) || (javaType.isPrimitive() && javaType != boolean.class)
                ? "number" : javaType == boolean.class || javaType == Boolean.class ? "boolean" : "string");
        }
        return schema;
    }
}
