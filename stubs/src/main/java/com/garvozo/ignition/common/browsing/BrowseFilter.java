// Stand-in for the host platform: what a browse asks for (name patterns, properties, traits, paging).
package com.garvozo.ignition.common.browsing;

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
}
