// Stand-in for the host platform: its JSON package, handing on to Google Gson.
package com.garvozo.ignition.common.gson;

public final class GsonBuilder {

    private final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();

    public GsonBuilder setPrettyPrinting() {
        builder.setPrettyPrinting();
        return this;
    }

    public GsonBuilder disableHtmlEscaping() {
        builder.disableHtmlEscaping();
        return this;
    }

    /**
     * Takes a Google Gson serializer or deserializer for the type and its subtypes.
     */
    public GsonBuilder registerTypeHierarchyAdapter(Class<?> type, Object adapter) {
        builder.registerTypeHierarchyAdapter(type, adapter);
        return this;
    }

    public Gson create() {
        return new Gson(builder.create());
    }
}
