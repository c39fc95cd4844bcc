package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.data.QueryablePointType;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.common.model.data.TemporalPointType;
import com.garvozo.historian.common.model.options.QueryKey;
import com.garvozo.ignition.common.model.values.QualityCode;

/**
 * A consumer interface for processing the output of historical queries. This interface defines a contract for handling point subscriptions that are returned by a query.
 * <p>
 * The implementation is responsible for collecting the points as well as handling key failures and errors.
 *
 * @param <P>
 *         The type of data point to process.
 * @param <K>
 *         The type of data point key used in configuring point subscriptions.
 * @param <T>
 *         The type of point.
 */
public interface QueriedPointProcessor<P extends TemporalPoint<?, T>, K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>> {

    /**
     * Initializes the processor before point processing begins.
     *
     * @param context
     *         A {@link ProcessingContext context} which can provide values for query keys.
     *
     * @return Whether the processor was able to initialize and start processing points.
     */
    boolean onInitialize(ProcessingContext<K, T> context);

    /**
     * Processes an individual point for a given query key.
     *
     * @param queryKey
     *         The query key associated with the point.
     * @param point
     *         The point which was made available.
     *
     * @return Whether the point was successfully processed.
     */
    boolean onPointAvailable(K queryKey, P point);

    /**
     * Process a query key without an associated point.
     *
     * @param queryKey
     *         The query key.
     * @param qualityCode
     *         The quality code.
     */
    void onKeyFailure(K queryKey, QualityCode qualityCode);

    /**
     * Called if a top-level error was encountered, i.e. the entire query failed rather than a particular query key.
     *
     * @param qualityCode
     *         The quality code error.
     */
    void onError(QualityCode qualityCode);

    /**
     * @see QueriedPointProcessor#onError(QualityCode)
     */
    void onError(Exception exception);

    /**
     * Called when processing has finished and no further points will be delivered.
     */
    void onComplete();

}
