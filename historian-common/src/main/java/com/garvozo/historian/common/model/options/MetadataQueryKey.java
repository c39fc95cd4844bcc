package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.StandardComplexPointType;
import com.garvozo.ignition.common.QualifiedPath;

/**
 * A {@link ComplexQueryKey} for querying metadata, bound to the {@link StandardComplexPointType#METADATA} point type.
 *
 * @see MetadataQueryOptions
 */
@SuppressWarnings("unused")
public record MetadataQueryKey(
    QualifiedPath identifier
) implements ComplexQueryKey<QualifiedPath> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ComplexPointType pointType() {
        // Every metadata key reports the METADATA type, whatever the identifier.
        return StandardComplexPointType.METADATA;
    }
}
