package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.data.StandardDataPointType;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.QualifiedPath;

/**
 * An implementation of {@link QueryKey} for aggregated data points.
 * <p>
 * It contains:
 * <ul>
 *     <li>{@code source}, the path(s) of the source data points to query</li>
 *     <li>{@code aggregationType}, the source aggregation type to be applied during the query</li>
 *     <li>{@code fillMode}, how the data point should be filled if no data can be found</li>
 * </ul>
 *
 * @see StandardDataPointType#AGGREGATED
 */
@SuppressWarnings("unused")
public record AggregatedQueryKey(
    @Override QualifiedPath source,
    AggregationType aggregationType,
    FillMode fillMode
) implements DataPointQueryKey {

    /**
     * {@inheritDoc}
     */
    @Override
    public DataPointType pointType() {
        // The point type is fixed to AGGREGATED whatever the aggregation type. It matches
        // AggregatedQueryOptions.getPointType().
        return StandardDataPointType.AGGREGATED;
    }

    /**
     * Create a new {@link AggregatedQueryKey}.
     * <p>
     * By default, the {@linkplain FillMode fill mode} for the aggregation is set to {@link FillMode#DERIVED}.
     *
     * @param source         The source data point, or points, to query against.
     * @param aggregationType The aggregation type to apply during the query.
     * @return A new {@link AggregatedQueryKey}.
     */
    public static AggregatedQueryKey of(QualifiedPath source, AggregationType aggregationType) {
        // The two-argument form always uses FillMode.DERIVED.
        return new AggregatedQueryKey(source, aggregationType, FillMode.DERIVED);
    }

    /**
     * Create a new {@link AggregatedQueryKey}.
     *
     * @param source The source data point, or points, to query against.
     * @param aggregationType The aggregation type to apply during the query.
     * @param fillMode The fill mode to apply during the query.
     * @return A new {@link AggregatedQueryKey}.
     */
    public static AggregatedQueryKey of(QualifiedPath source, AggregationType aggregationType, FillMode fillMode) {
        // No null checks are made; the components are stored as given.
        return new AggregatedQueryKey(source, aggregationType, fillMode);
    }
}
