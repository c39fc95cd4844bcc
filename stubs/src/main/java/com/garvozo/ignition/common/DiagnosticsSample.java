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

    public void addMessage(String name, String message, DiagnosticLevel level) {
        messages.add(new Message(name, message, level));
    }

    public List<Message> getMessages() {
        return messages;
    }
}
