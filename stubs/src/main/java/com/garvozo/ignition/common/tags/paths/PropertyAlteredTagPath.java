// Stand-in for the host platform: the path of one property of a tag; reading it gives the
// property's value rather than the tag's.
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

public class PropertyAlteredTagPath implements TagPath {

    private final TagPath tagPath;
    private final Property<?> property;

    public PropertyAlteredTagPath(TagPath tagPath, Property<?> property) {
        this.tagPath = tagPath;
        this.property = property;
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public Property<?> getProperty() {
        return property;
    }

    @Override
    public String getSource() {
        return tagPath.getSource();
    }

    @Override
    public String getSystem() {
        return tagPath.getSystem();
    }

    @Override
    public String toStringPartial() {
        return tagPath.toStringPartial() + "." + property.getName();
    }

    @Override
    public String getLastPathComponent() {
        return tagPath.getLastPathComponent() + "." + property.getName();
    }

    @Override
    public String toString() {
        return tagPath + "." + property.getName();
    }
}
