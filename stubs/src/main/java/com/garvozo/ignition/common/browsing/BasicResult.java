// Stand-in for the host platform: the plain browse entry.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.Objects;

public class BasicResult implements Result {

    private QualifiedPath path;
    private boolean hasChildren;
    private Path displayPath;
    private String type;
    private PropertySet metadata = PropertySet.EMPTY;

    public BasicResult() {
    }

    /**
     * A copy of another result's path, children flag and display path.
     */
    public BasicResult(Result other) {
        this(other.getPath(), other.hasChildren());
        setDisplayPath(other.getDisplayPath());
    }

    public BasicResult(QualifiedPath path, boolean hasChildren) {
        this.path = path;
        this.hasChildren = hasChildren;
    }

    @Override
    public QualifiedPath getPath() {
        return path;
    }

    public void setPath(QualifiedPath path) {
        this.path = path;
    }

    @Override
    public boolean hasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    @Override
    public Path getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(Path displayPath) {
        this.displayPath = displayPath;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public PropertySet getMetadata() {
        return metadata;
    }

    public void setMetadata(PropertySet metadata) {
        this.metadata = metadata == null ? PropertySet.EMPTY : metadata;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicResult other && hasChildren == other.hasChildren && Objects.equals(path, other.path)
            && Objects.equals(displayPath, other.displayPath) && Objects.equals(type, other.type)
            && metadata.equals(other.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, hasChildren, type);
    }

    @Override
    public String toString() {
        return path + (hasChildren ? " (+)" : "");
    }
}
