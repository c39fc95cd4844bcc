package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.StandardComplexPointType;
import com.garvozo.ignition.common.QualifiedPath;

/**
 * A {@link ComplexQueryKey} implementation for querying annotations. It is represented by a
 * single identifier {@link QualifiedPath} that represents some associated context for the stream of annotations.
 * <p>
 * An example of an annotation identifier is the path of a tag.
 *
 * @param identifier the identifier representing the stream for these annotations.
 *
 * @see StandardComplexPointType#ANNOTATION
 * @see AnnotationQueryOptions
 */
@SuppressWarnings("unused")
public record AnnotationQueryKey(
    @Override QualifiedPath identifier
) implements ComplexQueryKey<QualifiedPath> {
    /**
     * {@inheritDoc}
     */
    @Override
    public ComplexPointType pointType() {
        // Every annotation key reports the ANNOTATION type. The identifier is not checked.
        return StandardComplexPointType.ANNOTATION;
    }
}
