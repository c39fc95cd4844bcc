// Stand-in for the host platform: which annotation types a query accepts. No listed type accepts all.
package com.garvozo.ignition.common.sqltags.history.annotations;

import java.util.Arrays;

public final class TypeFilter {

    public static final TypeFilter ALL = new TypeFilter(null);

    private final String[] allowedFilters;

    private TypeFilter(String[] allowedFilters) {
        this.allowedFilters = allowedFilters;
    }

    public static TypeFilter custom(String... types) {
        return new TypeFilter(types);
    }

    public String[] getAllowedFilters() {
        return allowedFilters;
    }

    public boolean isAllowed(String type) {
        return allowedFilters == null || allowedFilters.length == 0 || Arrays.asList(allowedFilters).contains(type);
    }

    private String[] listed() {
        return allowedFilters == null ? new String[0] : allowedFilters;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeFilter other && Arrays.equals(listed(), other.listed());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(listed());
    }
}
