// Stand-in for the host platform: a message for the intent of that name on another gateway.
package com.garvozo.metro.api;

public record Message(String intentName, Class<?> intentClass, Object payload) {

    /**
     * The intent class names the message in diagnostics.
     */
    public static Message buildWithDiagnosticMsg(String intentName, Class<?> intentClass, Object payload) {
        return new Message(intentName, intentClass, payload);
    }
}
