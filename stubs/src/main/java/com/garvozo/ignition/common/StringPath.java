// Stand-in for the host platform: a plain slash-separated path.
package com.garvozo.ignition.common;

import java.util.List;

public final class StringPath implements Path {

    private final List<String> parts;

    private StringPath(List<String> parts) {
        this.parts = parts;
    }

    public static StringPath parse(String path) {
        return new StringPath(path.isEmpty() ? List.of() : List.of(path.split("/")));
    }

    @Override
    public String getLastPathComponent() {
        return parts.isEmpty() ? "" : parts.get(parts.size() - 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringPath other && parts.equals(other.parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }
}
