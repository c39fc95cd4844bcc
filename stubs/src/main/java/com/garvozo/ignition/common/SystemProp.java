// Stand-in for the host platform: a gateway setting read from the JVM's system properties, by its
// name or its older name, with a default.
package com.garvozo.ignition.common;

import java.util.function.Function;

public final class SystemProp<T> {

    private final String name;
    private final String legacyName;
    private final T defaultValue;
    private final Function<String, T> parser;

    private SystemProp(String name, String legacyName, T defaultValue, Function<String, T> parser) {
        this.name = name;
        this.legacyName = legacyName;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public static SystemProp<Boolean> forBoolean(String name, String displayKey) {
        return forBoolean(name, null, displayKey, false);
    }

    public static SystemProp<Boolean> forBoolean(String name, String legacyName, String displayKey, Boolean defaultValue) {
        return new SystemProp<>(name, legacyName, defaultValue, Boolean::parseBoolean);
    }

    public static SystemProp<Integer> forInteger(String name, String legacyName, String displayKey, Integer defaultValue) {
        return new SystemProp<>(name, legacyName, defaultValue, Integer::parseInt);
    }

    public static SystemProp<Long> forLong(String name, String legacyName, String displayKey, Long defaultValue) {
        return new SystemProp<>(name, legacyName, defaultValue, Long::parseLong);
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        String value = System.getProperty(name);
        if (value == null && legacyName != null) {
            value = System.getProperty(legacyName);
        }
        return value == null ? defaultValue : parser.apply(value.trim());
    }
}
