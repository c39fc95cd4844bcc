// Stand-in for the host platform: the known tag properties by name, with older names as aliases.
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Indexes every public static Property field of WellKnownTagProps and TagHistoryProps by
 * lower-cased name; resolve lower-cases the name and follows one alias, so lookups ignore case.
 */
public final class TagPropertyDirectory {

    private static final TagPropertyDirectory INSTANCE = new TagPropertyDirectory();

    private final Map<String, Property<?>> properties = new ConcurrentHashMap<>();
    private final Map<String, String> aliases = new ConcurrentHashMap<>();

    private TagPropertyDirectory() {
        for (Class<?> holder : new Class<?>[] {WellKnownTagProps.class, TagHistoryProps.class}) {
            for (Field field : holder.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Property.class.isAssignableFrom(field.getType())) {
                    try {
                        Property<?> property = (Property<?>) field.get(null);
                        properties.put(property.getName().toLowerCase(), property);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public static TagPropertyDirectory getInstance() {
        return INSTANCE;
    }

    public void registerAlias(String alias, String name) {
        aliases.put(alias.toLowerCase(), name.toLowerCase());
    }

    /**
     * The property with that name or alias, or null.
     */
    public Property<?> resolve(String name) {
        String key = name.toLowerCase();
        return properties.get(aliases.getOrDefault(key, key));
    }
}
