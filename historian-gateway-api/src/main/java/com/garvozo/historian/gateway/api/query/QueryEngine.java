package com.garvozo.historian.gateway.api.query;

import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.ComplexQueryKey;
import com.garvozo.historian.common.model.options.ComplexQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.query.browsing.BrowsePublisher;
import com.garvozo.historian.gateway.api.query.processor.AggregatedPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.ComplexPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Collection;
import java.util.Collections;

/**
 * The QueryEngine interface declares the data reading and query operations that a historian should provide
 * to clients accessing the historical data.
 */
public interface QueryEngine {

    /**
     * Browses the hierarchical structure of known nodes managed by the historian starting with the {@code root}
     * path/hierarchy and filters the results of traversal through the {@code filter}, publishing these filtered results
     * through the given {@code publisher}.
     *
     * @param root      the root/base path for the browse operation
     * @param filter    the filter to apply to the browse operation, describing which nodes to forward to the publisher
     * @param publisher the publisher to receive results when the browse operation completes
     */
    void browse(QualifiedPath root, BrowseFilter filter, BrowsePublisher publisher);

    /**
     * Queries the nodes identified by the query keys in the <code>options</code> parameter for raw data within the
     * query options' time range and forwards each set of results to the processor as they are received.
     * <p>
     * This method dispatches processing of data from the historian, and may produce data points for the given options
     * asynchronously.
     *
     * @param options   the options describing the query to execute
     * @param processor the processor that receives query results
     */

    void query(RawQueryOptions options, RawPointProcessor processor);

    /**
     * Queries the nodes identified by the query keys in the <code>options</code> parameter for aggregated data within
     * the query options' time range and forwards each set of results to the processor as they are received.
     * <p>
     * This method dispatches processing of data from the historian, and may produce data points for the given options
     * asynchronously.
     * <p>
     * <b>Note:</b> the default implementation reports {@link QualityCode#Bad_Unsupported} to the processor for this
     * operation, since aggregated queries are optional. Implementations should override this method and processing
     * logic in a manner appropriate for the implementation in order to add support for this operation.
     *
     * @param options   the options containing the aggregated query keys and time range for the query
     * @param processor the processor that receives query results
     */
    default void query(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
        // AbstractQueryEngine overrides this as final, adding availability and aggregation type
        // checks. This default reports Bad_Unsupported for every call and never reads the options.
        processor.onError(QualityCode.Bad_Unsupported.derive("Aggregated queries are not supported"));
    }

    /**
     * Queries the nodes identified by the query keys in the <code>options</code> parameter for complex data within the
     * query options' time range and forwards each set of results to the processor as they are received.
     * <p>
     * This method dispatches processing of data from the historian, and may produce data points for the given options
     * asynchronously.
     * <p>
     * <b>Note:</b> the default implementation reports {@link QualityCode#Bad_Unsupported} to the processor for this
     * operation, since complex queries are optional. Implementations should override this method and processing logic
     * in a manner appropriate for the implementation in order to add support for this operation.
     *
     * @param options   the options containing the point and keys and time range for the query
     * @param processor the processor that receives query results
     */
    default <P extends ComplexPoint<?>, K extends ComplexQueryKey<?>>
    void query(ComplexQueryOptions<K> options, ComplexPointProcessor<P, K> processor) {
        // AbstractQueryEngine overrides this as final and dispatches annotation and metadata
        // types. This default refuses every complex query, whatever its point type.
        processor.onError(QualityCode.Bad_Unsupported.derive("Complex queries are not supported"));
    }

    /**
     * Obtains the collection of aggregation types this engine can natively support, if aggregated queries
     * are supported.
     * <p>
     * Note: if the engine supports aggregated queries, the implementation should implement this method, and override
     * {@link #query(AggregatedQueryOptions, AggregatedPointProcessor)} to process the queries on the backing database.
     *
     * @return a collection of aggregation types this engine can support, or an empty collection if aggregated
     * queries are not supported
     */
    default Collection<? extends AggregationType> getNativeAggregates() {
        // With this empty default, isAggregationTypeSupported in AbstractQueryEngine is false for
        // every type. Any aggregated query with at least one key is then refused before dispatch,
        // and only a keyless query reaches doQueryAggregated.
        return Collections.emptySet();
    }
}
