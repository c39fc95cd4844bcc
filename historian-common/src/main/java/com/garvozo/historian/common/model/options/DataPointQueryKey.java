package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.ignition.common.QualifiedPath;

/**
 * A {@link QueryKey} that is bound to a {@link DataPointType}. For sources using this
 * pointType, the data-point query key is represented by a source qualified path.
 *
 */
public sealed interface DataPointQueryKey extends QueryKey<DataPointType> permits RawQueryKey, AggregatedQueryKey {

    /**
     * The qualified path representing the data source being queried.
     * @return a data point identifier within a history source.
     */
    QualifiedPath source();

}
