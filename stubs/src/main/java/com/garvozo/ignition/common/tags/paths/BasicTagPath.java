// Stand-in for the host platform: a plain tag path.
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.Objects;

/**
 * Equality ignores case in provider and path but not in system; the hash uses only the lower-cased
 * path, so it agrees with equals.
 */
public class BasicTagPath implements TagPath {

    private final String system;
    private final String source;
    private final String path;

    public BasicTagPath(String system, String source, String path) {
        this.system = system;
        this.source = source;
        this.path = path;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getSystem() {
        return system;
    }

    @Override
    public String toStringPartial() {
        return path;
    }

    @Override
    public String getLastPathComponent() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicTagPath other && Objects.equals(system, other.system)
            && Objects.equals(source == null ? null : source.toLowerCase(), other.source == null ? null : other.source.toLowerCase())
            && path.equalsIgnoreCase(other.path);
    }

    @Override
    public int hashCode() {
        return path.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return (source == null ? "" : "[" + source + "]") + path;
    }
}
