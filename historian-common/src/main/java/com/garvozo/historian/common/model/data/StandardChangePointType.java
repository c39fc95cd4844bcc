package com.garvozo.historian.common.model.data;

/**
 * Basic, immutable implementation of {@link ChangePointType} for the standard set of Historian data change types.
 */
public enum StandardChangePointType implements ChangePointType {

    /**
     * Represents a tag rename or deletion. See {@link SourceChangePoint} for more information.
     */
    SOURCE_CHANGE(SourceChangePoint.class),

    /**
     * Represents an update or delete to an {@link AnnotationPoint}. See {@link AnnotationChangePoint}.
     */
    ANNOTATION_CHANGE(AnnotationChangePoint.class),

    /**
     * A generic change point that has no well-known value type.
     */
    GENERIC(ChangePoint.class);

    /**
     * Returned by getPointClass(). GENERIC maps to the ChangePoint interface itself, so every
     * change point is an instance of its class.
     */
    private final Class<? extends ChangePoint<?>> changePointClass;

    <P extends ChangePoint<?>> StandardChangePointType(Class<P> changePointClass) {
        this.changePointClass = changePointClass;
    }

    @Override
    public Class<? extends ChangePoint<?>> getPointClass() {
        return changePointClass;
    }
}
