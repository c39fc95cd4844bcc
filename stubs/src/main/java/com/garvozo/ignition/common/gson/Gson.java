// Stand-in for the host platform: its JSON package, handing on to Google Gson.
package com.garvozo.ignition.common.gson;

import java.lang.reflect.Type;

public final class Gson {

    private final com.google.gson.Gson gson;

    Gson(com.google.gson.Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object value) {
        return value instanceof JsonElement element ? gson.toJson(element.element) : gson.toJson(value);
    }

    public String toJson(Object value, Type type) {
        return gson.toJson(value, type);
    }

    public JsonElement toJsonTree(Object value) {
        return JsonElement.wrap(gson.toJsonTree(value));
    }

    public <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (com.google.gson.JsonSyntaxException e) {
            throw new JsonSyntaxException(e);
        }
    }
}
