package com.garvozo.historian.gateway.api.query;

import com.codahale.metrics.Timer;
import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.QueryablePointType;
import com.garvozo.historian.common.model.data.StandardComplexPointType;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.common.model.data.TemporalPointType;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.ComplexQueryKey;
import com.garvozo.historian.common.model.options.ComplexQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.QueryKey;
import com.garvozo.historian.common.model.options.QueryOptions;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.historian.gateway.api.query.browsing.BrowsePublisher;
import com.garvozo.historian.gateway.api.query.processor.AggregatedPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.AnnotationPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.ComplexPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.DefaultProcessingContext;
import com.garvozo.historian.gateway.api.query.processor.MetadataPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.QueriedPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * This class offers useful, base functionality for most query engine implementations:
 * <ul>
 * <li>Initialization and management of a {@link QueryMetrics} instance for the engine</li>
 * <li>Default dispatch functionality for {@link QueryEngine#query(ComplexQueryOptions, ComplexPointProcessor)} operations supporting the {@code ANNOTATION} and {@code METADATA} complex point types</li>
 * <li>Default logic for pre-validation before performing browse or query operations</li>
 * <li>Additional support for creation of {@link ProcessingContext} instances for querying
 * using a set of query keys. This only partially handles the process by providing hooks for child classes.</li>
 * </ul>
 */
public abstract class AbstractQueryEngine implements QueryEngine {

    /**
     * Quality codes built once and passed to processors whenever a query is refused before
     * dispatch or by a default handler.
     */
    private static final QualityCode UNAVAILABLE_QUALITY = QualityCode.Bad_Failure.derive("Querying is not allowed at this time.");
    private static final QualityCode UNSUPPORTED_COMPLEX_QUALITY = QualityCode.Bad_Unsupported.derive("Querying complex points of this type is not supported.");
    private static final QualityCode UNSUPPORTED_ANNOTATION_QUALITY = QualityCode.Bad_Unsupported.derive("Querying annotations is not supported.");
    private static final QualityCode UNSUPPORTED_METADATA_QUALITY = QualityCode.Bad_Unsupported.derive("Querying metadata is not supported.");
    private static final QualityCode UNSUPPORTED_AGGREGATION_QUALITY = QualityCode.Bad_Unsupported.derive("Querying aggregated data is not supported.");

    // --- Fields

    protected final LoggerEx logger;
    protected final GatewayContext gatewayContext;
    /**
     * Volatile so that a rename on one thread is seen by shutdownQueryMetrics on another. It is
     * the only mutable field here.
     */
    protected volatile String historianName;
    protected final QualifiedPathAdapter pathAdapter;
    /**
     * Checked by isComplexTypeSupported before any complex query. doQueryComplex dispatches only
     * ANNOTATION and METADATA, so any other entry here passes validation but still ends with
     * UNSUPPORTED_COMPLEX_QUALITY.
     */
    protected final Set<? extends ComplexPointType> supportedComplexTypes;
    /**
     * Registered under the name given at construction.
     */
    protected final QueryMetrics metrics;

    // --- Construction

    protected AbstractQueryEngine(GatewayContext gatewayContext, String historianName, LoggerEx logger) {
        // Uses QualifiedPathAdapter.DEFAULT to normalize source paths of nodes that the lookup
        // cache does not hold.
        this(gatewayContext, historianName, logger, QualifiedPathAdapter.DEFAULT);
    }

    protected AbstractQueryEngine(
        GatewayContext gatewayContext,
        String historianName,
        LoggerEx logger,
        QualifiedPathAdapter pathAdapter
    ) {
        // Defaults to every StandardComplexPointType. Annotation and metadata queries then pass
        // pre-validation and reach doQueryAnnotations and doQueryMetadata, which report
        // Bad_Unsupported unless overridden.
        this(gatewayContext, historianName, logger, pathAdapter, Set.of(StandardComplexPointType.values()));
    }

    protected AbstractQueryEngine(GatewayContext gatewayContext, String historianName, LoggerEx logger, QualifiedPathAdapter pathAdapter, Set<? extends ComplexPointType> supportedComplexTypes) {
        // Every reference is checked before metrics are registered, so a null argument fails
        // without leaving a registration behind.
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext must not be null");
        this.historianName = Objects.requireNonNull(historianName, "historianName must not be null");
        this.pathAdapter = Objects.requireNonNull(pathAdapter, "pathAdapter must not be null");
        this.supportedComplexTypes = Objects.requireNonNull(supportedComplexTypes, "supportedComplexTypes must not be null");
        this.logger = Objects.requireNonNull(logger, "logger must not be null");
        // Registers under the initial name. shutdownQueryMetrics unregisters under the current
        // name, which onHistorianRename may have changed.
        this.metrics = QueryMetrics.register(gatewayContext, historianName);
    }

    // --- QueryEngine implementations

    @Override
    public final void browse(QualifiedPath root, BrowseFilter filter,
                             BrowsePublisher results) {
        // An unavailable engine ends the browse here and never calls the publisher, unlike the
        // query methods, which report an error.
        if (isEngineUnavailable())
            return;

        // The query id is the root's hash in hex, so equal roots share an id. A negative hash is
        // sign-extended: -1 gives ffffffffffffffff.
        String mdcKey = Long.toHexString(root.hashCode());
        // The try-with-resources closes the returned handle when the block exits, even if doBrowse
        // throws.
        try (var ignoredMdc = logger.mdcPutClosable("query-id", mdcKey)) {
            logger.debugf("Browsing nodes: {Root: %s, Filter: %s}", root, filter);

            doBrowse(root, filter, results);
        }
    }

    @Override
    public final void query(RawQueryOptions options, RawPointProcessor processor) {
        // Raw queries only check availability. There is no per-key type check like the one for
        // aggregated or complex queries.
        if (isEngineAvailabilityPrevented(processor))
            return;

        String mdcKey = Long.toHexString(options.hashCode());
        try (var ignoredMdc = logger.mdcPutClosable("query-id", mdcKey)) {
            logger.debugf("Querying raw datapoints: %s", options);

            // The count returned by doQueryRaw feeds the points metric. An empty result records
            // only the elapsed time.
            queryWithTimer(() -> doQueryRaw(options, processor));
        }
    }

    @Override
    public final void query(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
        // Refused when the engine is unavailable, or when any key asks for an aggregation type
        // outside getNativeAggregates. One unsupported key refuses the whole query.
        if (isQueryingPrevented(options, processor))
            return;

        String mdcKey = Long.toHexString(options.hashCode());
        try (var ignoredMdc = logger.mdcPutClosable("query-id", mdcKey)) {
            logger.debugf("Querying aggregated datapoints: %s", options);

            queryWithTimer(() -> doQueryAggregated(options, processor));
        }
    }

    @Override
    public final <P extends ComplexPoint<?>, K extends ComplexQueryKey<?>> void query(ComplexQueryOptions<K> options, ComplexPointProcessor<P, K> processor) {
        // Refused when the engine is unavailable, when the point type is not in
        // supportedComplexTypes, or when the options are not of the type's declared options class.
        if (isQueryingPrevented(options, processor))
            return;

        String mdcKey = Long.toHexString(options.hashCode());
        try (var ignoredMdc = logger.mdcPutClosable("query-id", mdcKey)) {
            logger.debugf("Querying complex datapoints: %s", options);

            queryWithTimer(() -> doQueryComplex(options, processor));
        }
    }

    // --- Query dispatch handlers

    /**
     * Captures metrics related to a query operation, by timing the operation, and tracking points queried.
     *
     * @param queryFunction a supplier for a query operation, which yields the count of points queried from the
     *                      operation. This value is used for the number of points metric, but it's omitted if empty.
     */
    private void queryWithTimer(Supplier<Optional<Integer>> queryFunction) {
        // Starts empty, so if the supplier throws, the finally block records time but no count.
        Optional<Integer> queriedCount = Optional.empty();
        Timer.Context timerContext = metrics.operationTimer().time();
        try {
            queriedCount = queryFunction.get();
        } finally {
            // Always capture elapsed time, but count may be omitted
            long elapsedNanos = timerContext.stop();
            queriedCount.ifPresent(count -> metrics.update(count, elapsedNanos));
        }
    }

    /**
     * Performs a query of complex point history, and may yield the estimated count of processed data points as a result
     * for the benefit of metrics tracking. Annotation and metadata queries are dispatched to
     * {@link #doQueryAnnotations} and {@link #doQueryMetadata}; any other type or options class fails with error.
     *
     * @param options   the query options, yielding any properties to refine returned points
     * @param processor the processor to receive the complex points, relative to the associated nodes
     * @param <P>       the complex point type
     * @param <K>       the query key type, generically associated with the point type
     * @return the estimated count of data points processed, if known, otherwise empty
     */
    protected final <P extends ComplexPoint<?>, K extends ComplexQueryKey<?>> Optional<Integer> doQueryComplex(ComplexQueryOptions<K> options, ComplexPointProcessor<P, K> processor) {
        var type = options.getPointType();

        // The point type picks the branch, but the options must also be the matching subclass. A
        // mismatch falls through to the error below.
        if (StandardComplexPointType.ANNOTATION == type) {
            // The processor cast relies on callers pairing annotation options with an annotation
            // processor. Any other processor fails here with ClassCastException.
            if (options instanceof AnnotationQueryOptions aqo)
                return doQueryAnnotations(aqo, (AnnotationPointProcessor) processor);
        } else if (StandardComplexPointType.METADATA == type) {
            if (options instanceof MetadataQueryOptions mqo)
                return doQueryMetadata(mqo, (MetadataPointProcessor) processor);
        }

        // Reached for any type other than ANNOTATION or METADATA, even one listed in
        // supportedComplexTypes, because this method is final.
        logger.errorf("Unsupported complex type or invalid options type: %s", type);
        processor.onError(UNSUPPORTED_COMPLEX_QUALITY);
        return Optional.empty();
    }

    /**
     * Queries annotations, streaming responses relative to associated nodes in {@link ProcessingContext} instances as they become available.
     * Yields the estimated count of processed data points as a result for the benefit of metrics tracking. Subclasses
     * should override this method to add support for the annotation operation. If unimplemented,
     * queries for annotations will fail with error, and yield empty from this method.
     *
     * @param options   the annotation query options, yielding any properties to refine returned points
     * @param processor the annotation processor to receive the point and processing contexts
     * @return the estimated count of data points processed, if known, otherwise empty
     */
    protected Optional<Integer> doQueryAnnotations(AnnotationQueryOptions options, AnnotationPointProcessor processor) {
        // Default refusal: the processor gets Bad_Unsupported, and the empty result leaves the
        // points metric untouched.
        logger.debugf("Querying annotations isn't supported. Options: %s", options);
        processor.onError(UNSUPPORTED_ANNOTATION_QUALITY);
        return Optional.empty();
    }

    /**
     * Queries metadata, streaming responses relative to associated nodes in {@link ProcessingContext} instances as they become available.
     * Yields the estimated count of processed data points as a result for the benefit of metrics tracking. Subclasses
     * should override this method to add support for the metadata operation. If unimplemented,
     * queries for metadata will fail with error, and yield empty from this method.
     *
     * @param options   the metadata query options, yielding any properties to refine returned points
     * @param processor the metadata processor to receive the point and processing contexts
     * @return the estimated count of data points processed, if known, otherwise empty
     */
    protected Optional<Integer> doQueryMetadata(MetadataQueryOptions options, MetadataPointProcessor processor) {
        logger.debugf("Querying metadata isn't supported. Options: %s", options);
        processor.onError(UNSUPPORTED_METADATA_QUALITY);
        return Optional.empty();
    }

    /**
     * Performs a query of aggregated point history, and yields the estimated count of processed data points as a result
     * for the benefit of metrics tracking. Subclasses may override this method to add support for the aggregated
     * operation. If unimplemented, queries for aggregated points will fail with error, and yield empty from this method.
     *
     * @param options   the query options, yielding any properties to refine returned points
     * @param processor the processor to receive the aggregated points, relative to the associated nodes
     * @return the estimated count of data points processed, if known, otherwise empty
     */
    protected Optional<Integer> doQueryAggregated(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
        // Unreached while getNativeAggregates stays empty, because pre-validation refuses any
        // query that has keys. Only an aggregated query with no keys gets here.
        logger.debugf("Query aggregated datapoints isn't supported. Options: %s", options);
        processor.onError(UNSUPPORTED_AGGREGATION_QUALITY);
        return Optional.empty();
    }

    /**
     * Performs a query of raw point history, and yields the estimated count of processed data points as a result for
     * the benefit of metrics tracking. Subclasses must override this method to implement the actual query operation
     * for raw points.
     *
     * @param options   the query options, yielding any properties to refine returned points
     * @param processor the processor to receive the raw points, relative to associated nodes
     * @return the estimated count of data points processed, if known, otherwise empty
     */
    protected abstract Optional<Integer> doQueryRaw(RawQueryOptions options, RawPointProcessor processor);

    // --- Query pre-validation convenience methods

    /**
     * Checks if the query engine should prevent a requested operation, by examining the following criteria:
     * <ul>
     * <li>If the engine is currently unavailable (see {@link #isEngineUnavailable()})</li>
     * </ul>
     *
     * @param processor the processor to notify of the error, if prevented
     * @return {@code true} if the operation should be prevented, or {@code false} otherwise
     */
    private boolean isEngineAvailabilityPrevented(QueriedPointProcessor<?, ?, ?> processor) {
        // Every query path calls this first, so unavailability is reported before any type check
        // or timing starts.
        if (isEngineUnavailable()) {
            logger.errorf("Querying is not allowed at this time.");
            processor.onError(UNAVAILABLE_QUALITY);
            return true;
        }

        return false;
    }

    private boolean isQueryingPrevented(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
        if (isEngineAvailabilityPrevented(processor))
            return true;

        // Collecting into a set reports each unsupported type once, however many keys use it.
        var unsupportedTypes = options.getQueryKeys().stream()
            .map(AggregatedQueryKey::aggregationType)
            .filter(t -> !isAggregationTypeSupported(t))
            .collect(Collectors.toSet());

        if (!unsupportedTypes.isEmpty()) {
            // Names are sorted so the log line does not depend on key order. The processor gets
            // only a generic message without the names.
            var unsupportedAggregates = unsupportedTypes.stream()
                .map(AggregationType::name)
                .sorted()
                .collect(Collectors.joining(", "));
            logger.errorf("Unsupported aggregation types: [%s]", unsupportedAggregates);
            processor.onError(QualityCode.Bad_Unsupported.derive("Unsupported aggregation type"));
            return true;
        }

        return false;
    }

    private <K extends ComplexQueryKey<?>> boolean isQueryingPrevented(ComplexQueryOptions<K> options, ComplexPointProcessor<?, K> processor) {
        if (isEngineAvailabilityPrevented(processor))
            return true;

        if (!isComplexTypeSupported(options)) {
            logger.errorf("Unsupported complex point type: %s", options.getPointType());
            processor.onError(UNSUPPORTED_COMPLEX_QUALITY);
            return true;
        }

        return false;
    }

    // --- Query methods

    /**
     * Maps query keys to one of their associated {@link HistoricalNode}s in the returned map. Where possible,
     * keys will be mapped by providing the node via a call to {@link #lookupNode(QualifiedPath)}, using the
     * given source path getter. For keys using a source path without a cached node, a query to source the node is
     * dispatched to {@link #queryForHistoricalNodes(Set, TimeRange)}.
     * <p>
     * If no node can be mapped, calls {@link QueriedPointProcessor#onError(QualityCode)} with the general error
     * {@link QualityCode#Bad_NotFound}. Otherwise, calls {@link QueriedPointProcessor#onInitialize(ProcessingContext)}
     * prior to return, with a context holding the node properties of the mapped keys and failure quality codes for
     * any unmapped keys.
     *
     * @param options      the base query options, yielding any refined query keys to use
     * @param processor    the processor to notify of the query status
     * @param sourceGetter a function to obtain an absolute source path for a query key, which is typically defined as
     *                     a relative path
     * @param <P>          the temporal point type
     * @param <K>          the query key type, generically associated with the point type
     * @param <T>          the point type
     * @return the mapping of query keys to their associated historical nodes for further processing. Mapped results
     * may be incomplete.
     */
    @SuppressWarnings("unchecked")
    protected <P extends TemporalPoint<?, T>, K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>>
    Map<K, ? extends HistoricalNode> mapKeysToNodes(
        QueryOptions<K, T> options,
        QueriedPointProcessor<P, K, T> processor,
        Function<K, QualifiedPath> sourceGetter) {
        // Extract the historical nodes for the queried tags, and give them to the processor
        var nodeMap = new HashMap<K, HistoricalNode>();
        // Keys with no cached node. Their sources go into one batch query below.
        var missingKeys = new HashSet<K>();

        // Fetch nodes from the cache by source, if available. Track any query keys with missing nodes.
        options.getQueryKeys()
            .forEach(key -> {
                // The getter runs again for missing keys below, so it must return equal paths for
                // the same key.
                var sourcePath = sourceGetter.apply(key);
                var found = lookupNode(sourcePath);
                if (found.isPresent())
                    nodeMap.put(key, found.get());
                else
                    missingKeys.add(key);
            });

        // Created before the batch query so that NotFound qualities and node properties land in
        // one context.
        var contextBuilder = DefaultProcessingContext.<K, T>builder();

        // Query the historian for node IDs for keys with missing nodes, and add to the nodes found in the cache
        if (!missingKeys.isEmpty()) {
            // Sources are normalized and deduplicated, so keys that share a source cost one
            // lookup.
            var sourcesToQuery = missingKeys.stream()
                .map(sourceGetter)
                .map(this::normalizePath)
                .collect(Collectors.toSet());

            // An absent time range is passed as null, which the abstract signature permits.
            var queriedNodes = queryForHistoricalNodes(sourcesToQuery, options.getTimeRange().orElse(null));

            for (var key : missingKeys) {
                var source = sourceGetter.apply(key);
                var node = queriedNodes.get(normalizePath(source));

                if (node != null) {
                    nodeMap.put(key, node);
                } else {
                    // An unmapped key gets a Bad_NotFound QUALITY_CODE in the context. That only
                    // reaches the processor if some other key was mapped, since the context is
                    // otherwise never built.
                    String message = "Node not found for path: " + source;
                    logger.trace(message);
                    contextBuilder.addPropertyValue(key, HistorianProperties.QUALITY_CODE, QualityCode.Bad_NotFound.derive(message));
                }
            }
        }

        // Retain any persisted node info available
        nodeMap.forEach((nodeKey, historicalNode) ->
            getProcessorProperties(historicalNode).ifPresent(props ->
                props.forEach(pv ->
                    contextBuilder.addPropertyValue(nodeKey, pv.getProperty(), pv.getValue())
                )
            )
        );

        // Exactly one of onError or onInitialize is called. With no query keys at all the map is
        // empty and the processor gets Bad_NotFound.
        if (nodeMap.isEmpty()) {
            processor.onError(QualityCode.Bad_NotFound.derive("No nodes found for query keys"));
        } else {
            var context = contextBuilder.build();
            processor.onInitialize(context);
        }

        // Returned even when empty. An empty map means onError has already been called.
        return nodeMap;
    }

    /**
     * Paths without a node should be left out of the result. A null entry is treated as not found.
     */
    protected abstract Map<QualifiedPath, ? extends HistoricalNode> queryForHistoricalNodes(Set<QualifiedPath> sourcePaths, @Nullable TimeRange timeRange);

    /**
     * Consulted for each key before the batch query. An empty result sends the key to
     * queryForHistoricalNodes.
     */
    protected abstract Optional<? extends HistoricalNode> lookupNode(QualifiedPath sourcePath);

    /**
     * Obtain the data processor properties configured for this node, if available. Default implementation simply adds the
     * optional data type of this node as an optional entry. Implementations should override this method to add any
     * additional properties to the context, if supported/available.
     *
     * @param historicalNode the node to add contextual data from
     * @return Optional of property values, to add to the context for the source
     */
    protected Optional<PropertySet> getProcessorProperties(HistoricalNode historicalNode) {
        // Always returns a present Optional. With no data type the set is empty and adds nothing
        // to the context.
        PropertySet properties = new BasicPropertySet();
        historicalNode.dataType().ifPresent(dt -> properties.set(HistorianProperties.DATA_TYPE, dt));
        return Optional.of(properties);
    }

    /**
     * Simple helper method to normalize a path with the historian's {@link #pathAdapter}.
     */
    protected QualifiedPath normalizePath(QualifiedPath path) {
        // Paths that are already adapted are returned as they are, so normalization is never
        // applied twice.
        return (path instanceof AdaptedQualifiedPath aqp) ? aqp : pathAdapter.normalize(path);
    }

    // --- Query support convenience methods

    /**
     * Checks if this engine supports processing the given aggregation type, by comparing its
     * {@link AggregationType#identifier()} against those of {@link #getNativeAggregates()}.
     *
     * @param type type of aggregation to query support for
     */
    protected boolean isAggregationTypeSupported(AggregationType type) {
        // Matches by identifier, not by instance. An empty getNativeAggregates makes every type
        // unsupported.
        return getNativeAggregates()
            .stream()
            .anyMatch(agg -> agg.identifier() == type.identifier());
    }

    /**
     * Checks if this engine supports processing for the type of a given set of complex point query options.
     * This check includes validating that both the subclass of the given options is supported, with regard to the
     * declared {@link ComplexPointType#getQueryOptionsClass()}, and that the point type is supported by the engine.
     *
     * @param options    the point options to validate
     * @return {@code true} if the type of the point options is supported
     * @see #supportedComplexTypes
     */
    protected boolean isComplexTypeSupported(ComplexQueryOptions<?> options) {
        Objects.requireNonNull(options, "options must not be null");
        var pointType = options.getPointType();
        var expectedOptionsClass = pointType.getQueryOptionsClass();
        // Both checks must pass. For example, METADATA with annotation options is refused even
        // when METADATA is supported.
        return supportedComplexTypes.contains(pointType)
            && expectedOptionsClass.isInstance(options);
    }

    /**
     * Handler method to be called when a historian connected to this engine is renamed. Implementations should override
     * this method to respond to this event if applicable.
     * <p>
     * <b>Note</b>: Subclasses should be sure to call this method via a {@code super} call in order
     * to support query metric tracking. If this method is not called, then historian metrics will not be correct.
     *
     * @param oldName the {@code oldName} parameter of the
     *                {@link com.garvozo.ignition.gateway.model.historian.HistorianLifecycleHandler#onHistorianRenamed(String, String) onHistorianRenamed()}
     *                callback
     * @param newName the {@code newName} parameter of the
     *                {@link com.garvozo.ignition.gateway.model.historian.HistorianLifecycleHandler#onHistorianRenamed(String, String) onHistorianRenamed()}
     *                callback
     */
    protected void onHistorianRename(String oldName, String newName) {
        // The name changes before metrics move, so a later shutdownQueryMetrics unregisters under
        // the new name.
        this.historianName = newName;

        // Unregister comes first, so metrics are not held under both names at once.
        QueryMetrics.unregister(gatewayContext, oldName);
        QueryMetrics.register(gatewayContext, newName);
    }

    /**
     * A utility method to clean up any query metrics associated with the current historian name.
     * Calls {@link QueryMetrics#unregister(GatewayContext, String)} with the current historian name.
     */
    protected void shutdownQueryMetrics() {
        // Uses the current name, which after a rename is the newest one.
        QueryMetrics.unregister(gatewayContext, this.historianName);
    }

    // --- Abstract handler methods
    protected abstract boolean isEngineUnavailable();

    /**
     * Called only while the engine is available, inside the query-id logging context.
     */
    protected abstract void doBrowse(QualifiedPath root, BrowseFilter filter, BrowsePublisher results);
}
