package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.data.StandardDataPointType;
import com.garvozo.ignition.common.QualifiedPath;

/**
 * An implementation of {@link QueryKey} for raw data points.
 * <p>
 * It contains:
 * <ul>
 *     <li>{@code source}, the path of the source data point to query</li>
 * </ul>
 *
 * @see StandardDataPointType#ATOMIC
 */
@SuppressWarnings("unused")
public record RawQueryKey(
    @Override QualifiedPath source
) implements DataPointQueryKey {

    /**
     * {@inheritDoc}
     */
    @Override
    public DataPointType pointType() {
        // Every raw key reports the ATOMIC type, whatever the source path.
        return StandardDataPointType.ATOMIC;
    }
}
