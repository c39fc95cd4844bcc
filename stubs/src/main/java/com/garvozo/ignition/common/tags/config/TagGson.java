// Stand-in for the host platform: the JSON form of tag property sets, an object of property name to
// value. Names known to the tag property directory are read back as their property's type.
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Map;

/**
 * Builds a Gson that writes a property set as a JSON object of name to value and reads it back,
 * typing each value by the property the directory resolves for its name; unknown names become
 * Object properties.
 */
public final class TagGson {

    private TagGson() {
    }

    public static Gson create() {
        return new GsonBuilder()
            .registerTypeHierarchyAdapter(PropertySet.class, (JsonSerializer<PropertySet>) (set, type, context) -> {
                JsonObject object = new JsonObject();
                for (PropertyValue value : set) {
                    object.add(value.getProperty().getName(), context.serialize(value.getValue()));
                }
                return object;
            })
            .registerTypeHierarchyAdapter(PropertySet.class, (JsonDeserializer<PropertySet>) (json, type, context) -> {
                BasicPropertySet set = new BasicPropertySet();
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    Property<?> known = TagPropertyDirectory.getInstance().resolve(entry.getKey());
                    if (known != null && known.getType() != null && known.getType() != Object.class) {
                        set(set, known, context.deserialize(entry.getValue(), known.getType()));
                    } else {
                        set(set, new BasicProperty<>(entry.getKey(), Object.class), plain(entry.getValue()));
                    }
                }
                return set;
            })
            .create();
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(BasicPropertySet set, Property<T> property, Object value) {
        set.set(PropertyValue.of(property, (T) value));
    }

    private static Object plain(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            return element.toString();
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            // A whole number comes back as a long and any other number as a double, so 3.0 gives
            // 3L and 2.5 gives 2.5.
            return number == Math.rint(number) && Math.abs(number) < Long.MAX_VALUE ? (Object) primitive.getAsLong() : number;
        }
        return primitive.getAsString();
    }
}
