// Stand-in for the host platform: where modules list the JVM system properties they read.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.SystemProp;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemPropsRegistry {

    private static final Map<String, SystemProp<?>> PROPS = new ConcurrentHashMap<>();

    private SystemPropsRegistry() {
    }

    public static void add(Collection<SystemProp<?>> props) {
        props.forEach(prop -> PROPS.put(prop.getName(), prop));
    }
}
