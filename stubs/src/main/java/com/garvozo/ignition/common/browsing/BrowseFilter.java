// Stand-in for the host platform: what a browse asks for (name patterns, properties, traits, paging).
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import java.util.ArrayList;
import java.util.List;

public class BrowseFilter {

    public static final class NameFilter {

        private final String typeId;
        private final String[] filters;

        private NameFilter(String typeId, String[] filters) {
            this.typeId = typeId;
            this.filters = filters;
        }

        public String getTypeId() {
            return typeId;
        }

        public String[] getFilters() {
            return filters;
        }
    }

    private final List<NameFilter> nameFilters = new ArrayList<>();
    private BasicPropertySet propertyFilters;
    private BasicPropertySet excludePropertyFilters;
    private final BasicPropertySet traits = new BasicPropertySet();
    private String continuationPoint;
    private int maxResults = -1;
    private int offset;
    private boolean recursive;
    private boolean avoidCache;

    public void addNameFilter(String typeId, String... filters) {
        nameFilters.add(new NameFilter(typeId, filters));
    }

    public NameFilter[] getNameFilters() {
        return nameFilters.toArray(new NameFilter[0]);
    }

    public <T> void addProperty(Property<T> property, T value) {
        if (propertyFilters == null) {
            propertyFilters = new BasicPropertySet();
        }
        propertyFilters.set(PropertyValue.of(property, value));
    }

    public BasicPropertySet getPropertyFilters() {
        return propertyFilters;
    }

    public <T> void addExcludeProperty(Property<T> property, T value) {
        if (excludePropertyFilters == null) {
            excludePropertyFilters = new BasicPropertySet();
        }
        excludePropertyFilters.set(PropertyValue.of(property, value));
    }

    public BasicPropertySet getExcludePropertyFilters() {
        return excludePropertyFilters;
    }

    public <T> void setTrait(Property<T> property, T value) {
        traits.set(PropertyValue.of(property, value));
    }

    public PropertySet getTraits() {
        return traits;
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }

    public void setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean isAvoidCache() {
        return avoidCache;
    }

    public boolean hasMaxResults() {
        return maxResults > 0;
    }

    /**
     * The trait's value, or its default when it is not set.
     */
    public <T> T getOrDefaultTrait(Property<T> trait) {
        T value = traits.get(trait);
        return value == null ? trait.getDefaultValue() : value;
    }

    /**
     * True when, for each name filter whose type the path has, the last segment of that
     * component matches one of the filter's patterns ("*" any run of characters, "?" one),
     * ignoring case.
     */
    public boolean checkNameFilters(QualifiedPath path) {
        for (NameFilter filter : nameFilters) {
            String value = path.getPathComponent(filter.getTypeId());
            if (value == null || filter.getFilters().length == 0) {
                continue;
            }
            String name = value.substring(value.lastIndexOf('/') + 1);
            boolean matched = false;
            for (String pattern : filter.getFilters()) {
                String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
                matched |= java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(name).matches();
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }
}
