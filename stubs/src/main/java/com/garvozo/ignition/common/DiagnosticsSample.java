// Stand-in for the host platform: the messages a diagnostics run collects.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticsSample {

    public enum DiagnosticLevel {
        INFO, WARN, ERROR, FATAL
    }

    public record Message(String name, String message, DiagnosticLevel level) {
    }

    private final List<Message> messages = new ArrayList<>();
    private final java.util.Map<String, Object> info = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, DiagnosticsSample> subSamples = new java.util.LinkedHashMap<>();

    public void addInfo(String name, Object value) {
        info.put(name, value);
    }

    public DiagnosticsSample getSubSample(String name) {
        return subSamples.computeIfAbsent(name, n -> new DiagnosticsSample());
    }

    public void addMessage(String name, String message, DiagnosticLevel level) {
        messages.add(new Message(name, message, level));
    }

    public List<Message> getMessages() {
        return messages;
    }
}
