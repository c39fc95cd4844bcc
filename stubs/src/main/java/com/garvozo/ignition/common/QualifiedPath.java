// Stand-in for the host platform: a path of typed components, written "type:value:/type:value".
// A value with slashes ("tag:Folder/Tag") is kept as one element per segment, all of that type, so
// a tree of such paths has a level per folder.
package com.garvozo.ignition.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class QualifiedPath implements Path, Cloneable {

    private static final String SEPARATOR = ":/";

    private record Element(String id, String value) {
    }

    private final List<Element> elements;

    public QualifiedPath() {
        this(List.of());
    }

    private QualifiedPath(List<Element> elements) {
        this.elements = Collections.unmodifiableList(elements);
    }

    /**
     * A path with the components of the given one.
     */
    protected QualifiedPath(QualifiedPath path) {
        this(path.elements);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builds a path component by component, in the order they are first set; setting a type again
     * replaces its value, and a null value sets nothing.
     */
    public static final class Builder {

        private final java.util.LinkedHashMap<String, String> components = new java.util.LinkedHashMap<>();

        public Builder set(String id, String value) {
            if (value != null) {
                components.put(id, value);
            }
            return this;
        }

        public Builder setSystem(String system) {
            return set("sys", system);
        }

        public Builder setProvider(String provider) {
            return set("prov", provider);
        }

        public Builder setTag(String tag) {
            return set("tag", tag);
        }

        public QualifiedPath build() {
            QualifiedPath path = new QualifiedPath();
            for (var component : components.entrySet()) {
                path = path.extend(component.getKey(), component.getValue());
            }
            return path;
        }
    }

    @Override
    public QualifiedPath clone() {
        return new QualifiedPath(elements);
    }

    public static QualifiedPath of(String id, String value) {
        return new QualifiedPath().extend(id, value);
    }

    /**
     * Reads what {@link #toString()} writes. A part without a "type:" prefix is an error.
     */
    public static QualifiedPath parse(String path) throws IOException {
        QualifiedPath parsed = new QualifiedPath();
        if (path != null && !path.isEmpty()) {
            for (String part : path.split(SEPARATOR, -1)) {
                int colon = part.indexOf(':');
                if (colon <= 0) {
                    throw new IOException("Invalid qualified path '" + path + "'");
                }
                parsed = parsed.extend(part.substring(0, colon), part.substring(colon + 1));
            }
        }
        return parsed;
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

    /**
     * A null id continues the last component's value: "tag:a" extended by (null, "b") is "tag:a/b".
     */
    public QualifiedPath extend(String id, String value) {
        List<Element> extended = new ArrayList<>(elements);
        String elementId = id == null && !elements.isEmpty() ? getLastPathComponentId() : id;
        for (String segment : value.split("/", -1)) {
            extended.add(new Element(elementId, segment));
        }
        return new QualifiedPath(extended);
    }

    public QualifiedPath extend(QualifiedPath path) {
        List<Element> extended = new ArrayList<>(elements);
        extended.addAll(path.elements);
        return new QualifiedPath(extended);
    }

    public QualifiedPath prepend(String id, String value) {
        return of(id, value).extend(this);
    }

    /**
     * The path with that component's value replaced (or added at the end when there is none).
     */
    public QualifiedPath replace(String id, String value) {
        int index = indexOf(id);
        if (index < 0) {
            return extend(id, value);
        }
        QualifiedPath replaced = subpath(0, index).extend(id, value);
        return replaced.extend(subpath(id));
    }

    /**
     * The path without the components of that type.
     */
    public QualifiedPath remove(String id) {
        return new QualifiedPath(elements.stream().filter(e -> !e.id().equals(id)).toList());
    }

    /**
     * The number of elements, a segment of a slashed value counting as one.
     */
    public int getPathLength() {
        return elements.size();
    }

    /**
     * The elements from one index up to another, or null when the range is not within the path.
     */
    public QualifiedPath subpath(int from, int to) {
        if (from < 0 || to < from || to > elements.size()) {
            return null;
        }
        return new QualifiedPath(new ArrayList<>(elements.subList(from, to)));
    }

    /**
     * The components after the first one of that type (none when there is no such component).
     */
    public QualifiedPath subpath(String id) {
        int index = indexOf(id);
        if (index < 0) {
            return new QualifiedPath();
        }
        while (index < elements.size() && elements.get(index).id().equals(id)) {
            index++;
        }
        return subpath(index, elements.size());
    }

    /**
     * The components from the first one of that type on (none when there is no such component).
     */
    public QualifiedPath from(String id) {
        int index = indexOf(id);
        return index < 0 ? new QualifiedPath() : subpath(index, elements.size());
    }

    private int indexOf(String id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasAnyPathComponent(java.util.Set<String> ids) {
        return elements.stream().anyMatch(e -> ids.contains(e.id()));
    }

    /**
     * The component's value, or the fallback when the path has none of that type.
     */
    public String getPathComponentOrElse(String id, String fallback) {
        String value = getPathComponent(id);
        return value == null ? fallback : value;
    }

    public boolean hasPathComponent(String id) {
        return indexOf(id) >= 0;
    }

    /**
     * The whole value of the component of that type, segments joined by slashes, or null.
     */
    public String getPathComponent(String id) {
        return hasPathComponent(id)
            ? elements.stream().filter(e -> e.id().equals(id)).map(Element::value).collect(Collectors.joining("/"))
            : null;
    }

    public String getFirstPathComponentId() {
        return elements.isEmpty() ? null : elements.get(0).id();
    }

    public String getFirstPathComponent() {
        return elements.isEmpty() ? null : elements.get(0).value();
    }

    /**
     * The path without its last element.
     */
    public QualifiedPath getParentPath() {
        return elements.isEmpty() ? this : subpath(0, elements.size() - 1);
    }

    public String getLastPathComponentId() {
        return elements.isEmpty() ? null : elements.get(elements.size() - 1).id();
    }

    /**
     * The last element's value: for "tag:Folder/Tag", "Tag".
     */
    @Override
    public String getLastPathComponent() {
        return elements.isEmpty() ? null : elements.get(elements.size() - 1).value();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath other && elements.equals(other.elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String lastId = null;
        for (Element e : elements) {
            if (e.id().equals(lastId)) {
                sb.append('/');
            } else {
                if (lastId != null) {
                    sb.append(SEPARATOR);
                }
                sb.append(e.id()).append(':');
            }
            sb.append(e.value());
            lastId = e.id();
        }
        return sb.toString();
    }
}
