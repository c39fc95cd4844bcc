// Stand-in for the host platform: its JSON package, handing on to Google Gson.
package com.garvozo.ignition.common.gson;

public final class JsonObject extends JsonElement {

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject object) {
        super(object);
    }

    public void addProperty(String name, String value) {
        ((com.google.gson.JsonObject) element).addProperty(name, value);
    }
}
