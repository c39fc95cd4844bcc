// Stand-in for the host platform: a path of typed components, written "type:value:/type:value".
package com.garvozo.ignition.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QualifiedPath implements Path {

    private static final String SEPARATOR = ":/";

    private record Component(String id, String value) {
    }

    private final List<Component> components;

    public QualifiedPath() {
        this(List.of());
    }

    private QualifiedPath(List<Component> components) {
        this.components = Collections.unmodifiableList(components);
    }

    public static QualifiedPath of(String id, String value) {
        return new QualifiedPath().extend(id, value);
    }

    /**
     * Reads what {@link #toString()} writes. A part without a "type:" prefix is an error.
     */
    public static QualifiedPath parse(String path) throws IOException {
        List<Component> parsed = new ArrayList<>();
        if (path != null && !path.isEmpty()) {
            for (String part : path.split(SEPARATOR, -1)) {
                int colon = part.indexOf(':');
                if (colon <= 0) {
                    throw new IOException("Invalid qualified path '" + path + "'");
                }
                parsed.add(new Component(part.substring(0, colon), part.substring(colon + 1)));
            }
        }
        return new QualifiedPath(parsed);
    }

    /**
     * Like {@link #parse(String)}, but gives null for a path that does not parse.
     */
    public static QualifiedPath parseSafe(String path) {
        try {
            return parse(path);
        } catch (IOException e) {
            return null;
        }
    }

    public QualifiedPath extend(String id, String value) {
        List<Component> extended = new ArrayList<>(components);
        extended.add(new Component(id, value));
        return new QualifiedPath(extended);
    }

    public String getPathComponent(String id) {
        return components.stream().filter(c -> c.id().equals(id)).map(Component::value).findFirst().orElse(null);
    }

    @Override
    public String getLastPathComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1).value();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath other && components.equals(other.components);
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Component c : components) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(c.id()).append(':').append(c.value());
        }
        return sb.toString();
    }
}
