// Stand-in for the host platform: the built-in annotation types.
package com.garvozo.ignition.common.sqltags.history.annotations;

public enum AnnotationType {
    MARKER("marker"),
    RANGE("range");

    private final String type;

    AnnotationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
