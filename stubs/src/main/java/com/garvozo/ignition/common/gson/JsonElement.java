// Stand-in for the host platform: its JSON package, handing on to Google Gson.
package com.garvozo.ignition.common.gson;

public class JsonElement {

    final com.google.gson.JsonElement element;

    JsonElement(com.google.gson.JsonElement element) {
        this.element = element;
    }

    static JsonElement wrap(com.google.gson.JsonElement element) {
        return element.isJsonObject() ? new JsonObject(element.getAsJsonObject()) : new JsonElement(element);
    }

    public JsonObject getAsJsonObject() {
        return this instanceof JsonObject object ? object : new JsonObject(element.getAsJsonObject());
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
