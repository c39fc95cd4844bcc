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

import org.jetbrains.annotations.Nullable;

import static java.util.Optional.empty;

/**
 * Base for query engines. Each public entry point is final and runs the same steps: check
 * availability and support, tag logs with a query-id, time the call, then delegate to a do* hook.
 * Hooks not overridden report Bad_Unsupported to the processor.
 */
public abstract class AbstractQueryEngine implements QueryEngine {

    private static final QualityCode UNAVAILABLE_QUALITY =
            QualityCode.Bad_Failure.derive("Querying is not allowed at this time.");
    private static final QualityCode UNSUPPORTED_COMPLEX_QUALITY =
            QualityCode.Bad_Unsupported.derive("Querying complex points of this type is not supported.");
    private static final QualityCode UNSUPPORTED_ANNOTATION_QUALITY =
            QualityCode.Bad_Unsupported.derive("Querying annotations is not supported.");
    private static final QualityCode UNSUPPORTED_METADATA_QUALITY =
            QualityCode.Bad_Unsupported.derive("Querying metadata is not supported.");
    private static final QualityCode UNSUPPORTED_AGGREGATION_QUALITY =
            QualityCode.Bad_Unsupported.derive("Querying aggregated data is not supported.");

    protected final LoggerEx logger;
    protected final GatewayContext gatewayContext;
    protected final String historianName;
    protected final QualifiedPathAdapter pathAdapter;
    protected final Set<? extends ComplexPointType> supportedComplexTypes;
    protected final QueryMetrics metrics;

    protected AbstractQueryEngine(GatewayContext gatewayContext,
                                  String historianName,
                                  LoggerEx logger) {
        this(gatewayContext, historianName, logger, QualifiedPathAdapter.DEFAULT);
    }

    protected AbstractQueryEngine(GatewayContext gatewayContext,
                                  String historianName,
                                  LoggerEx logger,
                                  QualifiedPathAdapter pathAdapter) {
        // Every standard complex type is accepted by default, but a query still fails unless the
        // matching do* hook is overridden.
        this(gatewayContext, historianName, logger, pathAdapter, Set.of(StandardComplexPointType.values()));
    }

    protected AbstractQueryEngine(GatewayContext gatewayContext,
                                  String historianName,
                                  LoggerEx logger,
                                  QualifiedPathAdapter pathAdapter,
                                  Set<? extends ComplexPointType> supportedComplexTypes) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext must not be null");
        this.historianName = Objects.requireNonNull(historianName, "historianName must not be null");
        this.pathAdapter = Objects.requireNonNull(pathAdapter, "pathAdapter must not be null");
        this.supportedComplexTypes = Objects.requireNonNull(supportedComplexTypes, "supportedComplexTypes must not be null");
        this.logger = Objects.requireNonNull(logger, "logger must not be null");
        // Metrics are registered per historian name, after the null checks have passed.
        metrics = QueryMetrics.register(gatewayContext, historianName);
    }

    @Override
    public final void browse(QualifiedPath root, BrowseFilter filter, BrowsePublisher results) {
        // An unavailable engine makes browse return silently, with nothing sent to the publisher.
        // Queries report an error instead.
        if (isEngineUnavailable()) {
            return;
        }
        // The query-id is only a hash, so equal roots share an id. The int is sign-extended when
        // widened: a hashCode of -1 gives "ffffffffffffffff".
        final var mdcKey = Long.toHexString(root.hashCode());
        try (var ignoredMdc = logger.mdcPutClosable("query-id", mdcKey)) {
            logger.debugf("Browsing nodes: {Root: %s, Filter: %s}", root, filter);
            doBrowse(root, filter, results);
        }
    }

    /**
     * Querying for raw datapoints of any type.
     * Delegates to engine specific implementation found in {@link #doQueryRaw(RawQueryOptions, RawPointProcessor)}
     *
     * @param options   the full criteria for this query
     * @param processor the processor for each queried datapoint
     * @see #doQueryRaw(RawQueryOptions, RawPointProcessor)
     */
    @Override
    public final void query(RawQueryOptions options, RawPointProcessor processor) {
        // Raw queries only check availability. There is no type check because every engine must
        // implement doQueryRaw.
        if (isEngineAvailabilityPrevented(processor)) {
            return;
        }
        final var mdcKey = Long.toHexString(options.hashCode());
        try (var ignoredMdc = logger.mdcPutClosable("query-id", mdcKey)) {
            logger.debugf("Querying raw datapoints: %s", options);

            queryWithTimer(() -> doQueryRaw(options, processor));
        }
    }

    /**
     * Querying for aggregated datapoints of any type.
     * Delegates to engine specific implementation found in
     * {@link #doQueryAggregated(AggregatedQueryOptions, AggregatedPointProcessor)}
     *
     * @param options   the full criteria for this query
     * @param processor the processor for each queried datapoint
     * @see #doQueryAggregated(AggregatedQueryOptions, AggregatedPointProcessor)
     */
    @Override
    public final void query(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
        // Aggregated queries are rejected up front if any key asks for an aggregation the engine
        // does not support.
        if (isQueryingPrevented(options, processor)) {
            return;
        }
        final var mdcKey = Long.toHexString(options.hashCode());
        try (var ignoredMdc = logger.mdcPutClosable("query-id", mdcKey)) {
            logger.debugf("Querying aggregated datapoints: %s", options);

            queryWithTimer(() -> doQueryAggregated(options, processor));
        }
    }

    /**
     * Querying for complex datapoints of any type.
     * Delegates to type specific implementations:
     * <ul>
     *     <li>{@link #doQueryAnnotations(AnnotationQueryOptions, AnnotationPointProcessor)}</li>
     *     <li>{@link #doQueryMetadata(MetadataQueryOptions, MetadataPointProcessor)}</li>
     * </ul>
     *
     * @param options   the full criteria for this query
     * @param processor the processor for each queried datapoint
     * @see #doQueryAnnotations(AnnotationQueryOptions, AnnotationPointProcessor)
     * @see #doQueryMetadata(MetadataQueryOptions, MetadataPointProcessor)
     */
    @Override
    public final <P extends ComplexPoint<?>, K extends ComplexQueryKey<?>> void query(ComplexQueryOptions<K> options,
                                                                                      ComplexPointProcessor<P, K> processor) {
        // Complex queries are rejected up front unless the point type is supported and the options
        // match its declared options class.
        if (isQueryingPrevented(options, processor)) {
            return;
        }
        final var mdcKey = Long.toHexString(options.hashCode());
        try (var ignoredMdc = logger.mdcPutClosable("query-id", mdcKey)) {
            logger.debugf("Querying complex datapoints: %s", options);

            queryWithTimer(() -> doQueryComplex(options, processor));
        }
    }

    /**
     * If the query function throws, the count stays empty and the exception propagates. The timer
     * is still stopped and no metrics are recorded. An empty count from an unsupported hook is
     * also left out of metrics.
     */
    private void queryWithTimer(Supplier<Optional<Integer>> queryFunction) {
        Optional<Integer> queriedCount = empty();
        final var timerContext = metrics.operationTimer().time();
        try {
            queriedCount = queryFunction.get();
        } finally {
            // the timer is always stopped; metrics are only updated when a count was provided
            final var elapsedNanos = timerContext.stop();
            queriedCount.ifPresent(count -> metrics.update(count, elapsedNanos));
        }
    }

    /**
     * The point type and the options class must both match before the processor is cast. A
     * processor that does not match its type throws ClassCastException at the cast.
     */
    protected final <P extends ComplexPoint<?>, K extends ComplexQueryKey<?>> Optional<Integer>
    doQueryComplex(ComplexQueryOptions<K> options, ComplexPointProcessor<P, K> processor) {
        ComplexPointType type = options.getPointType();
        if (StandardComplexPointType.ANNOTATION == type &&
            options instanceof AnnotationQueryOptions aqo) { // cast type to AnnotationQueryOptions
            AnnotationPointProcessor annotationProcessor = (AnnotationPointProcessor) processor;
            return doQueryAnnotations(aqo, annotationProcessor);
        } else if (StandardComplexPointType.METADATA == type &&
                   options instanceof MetadataQueryOptions mqo) { // cast type to MetadataQueryOptions
            MetadataPointProcessor metadataProcessor = (MetadataPointProcessor) processor;
            return doQueryMetadata(mqo, metadataProcessor);
        } else {
            // doQueryComplex is final, so any point type other than ANNOTATION or METADATA ends
            // here, even if supportedComplexTypes lists it.
            logger.errorf("Unsupported complex type or invalid options type: %s", type);
            processor.onError(UNSUPPORTED_COMPLEX_QUALITY);
            return empty();
        }
    }

    /**
     * Default hook: reports Bad_Unsupported and returns an empty count, so no metrics are updated.
     * Override it to support annotations.
     */
    protected Optional<Integer> doQueryAnnotations(AnnotationQueryOptions options, AnnotationPointProcessor processor) {
        logger.debugf("Querying annotations isn't supported. Options: %s", options);
        processor.onError(UNSUPPORTED_ANNOTATION_QUALITY);
        return empty();
    }

    protected Optional<Integer> doQueryMetadata(MetadataQueryOptions options, MetadataPointProcessor processor) {
        logger.debugf("Querying metadata isn't supported. Options: %s", options);
        processor.onError(UNSUPPORTED_METADATA_QUALITY);
        return empty();
    }

    protected Optional<Integer> doQueryAggregated(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
        logger.debugf("Query aggregated datapoints isn't supported. Options: %s", options);
        processor.onError(UNSUPPORTED_AGGREGATION_QUALITY);
        return empty();
    }

    /**
     * Querying has some checks that should be verified and immediate if anything fails. This method will check
     * if the engine is available at all to process queries.
     */
    private boolean isEngineAvailabilityPrevented(QueriedPointProcessor<?, ?, ?> processor) {
        // The processor gets the error as well as the log, so a caller waiting on it is not left
        // without a result.
        if (isEngineUnavailable()) {
            logger.errorf("Querying is not allowed at this time.");
            processor.onError(UNAVAILABLE_QUALITY);
            return true;
        }
        return false;
    }

    /**
     * Querying has some checks that should be verified and immediate if anything fails. This will check
     * our aggregated querying availability and then if the options support the requested aggregated types.
     *
     * @return {@code true} if we should prevent the query from running, {@code false} if it can continue
     */
    private boolean isQueryingPrevented(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
        if (isEngineAvailabilityPrevented(processor)) {
            return true;
        }

        // A set lists each unsupported type once, even when several keys use it. Empty query keys
        // yield no unsupported types, and the query proceeds.
        Set<AggregationType> unsupportedTypes = options
                .getQueryKeys()
                .stream()
                .map(AggregatedQueryKey::aggregationType)
                .filter(type -> !isAggregationTypeSupported(type))
                .collect(Collectors.toSet());

        if (!unsupportedTypes.isEmpty()) {
            // Names are sorted so the log line is stable from run to run. The processor gets only
            // a generic message.
            String unsupportedAggregates = unsupportedTypes.stream()
                                                           .map(AggregationType::name)
                                                           .sorted()
                                                           .collect(Collectors.joining(", "));
            logger.errorf("Unsupported aggregation types: [%s]", unsupportedAggregates);
            processor.onError(QualityCode.Bad_Unsupported.derive("Unsupported aggregation type"));
            return true;
        }

        return false;
    }

    /**
     * Querying has some checks that should be verified and immediate if anything fails. This will check
     * our querying availability and then if the requested complex point type is supported.
     *
     * @return {@code true} if we should prevent the query from running, {@code false} if it can continue
     */
    private <K extends ComplexQueryKey<?>> boolean isQueryingPrevented(ComplexQueryOptions<K> options,
                                                                       ComplexPointProcessor<?, K> processor) {
        if (isEngineAvailabilityPrevented(processor)) {
            return true;
        }

        if (!isComplexTypeSupported(options)) {
            logger.errorf("Unsupported complex point type: %s", options.getPointType());
            processor.onError(UNSUPPORTED_COMPLEX_QUALITY);
            return true;
        }

        return false;
    }

    /**
     * Resolves each key in two phases. First a per-path lookupNode, then one batch
     * queryForHistoricalNodes over normalized paths for the misses. Keys still unresolved get
     * Bad_NotFound, and resolved nodes add their data type. onInitialize is called once, and only
     * if at least one key resolved. The returned map may be partial or empty.
     */
    protected <P extends TemporalPoint<?, T>,
            K extends QueryKey<T>,
            T extends TemporalPointType & QueryablePointType<T>>
    Map<K, ? extends HistoricalNode> mapKeysToNodes(QueryOptions<K, T> options,
                                                    QueriedPointProcessor<P, K, T> processor,
                                                    Function<K, QualifiedPath> sourceGetter) {
        Map<K, HistoricalNode> nodeMap = new HashMap<>();
        Set<K> missingKeys = new HashSet<>();

        options.getQueryKeys().forEach(queryKey -> {
            QualifiedPath queryPath = sourceGetter.apply(queryKey);
            Optional<? extends HistoricalNode> foundNode = lookupNode(queryPath);

            if (foundNode.isPresent()) {
                nodeMap.put(queryKey, foundNode.get());
            } else {
                missingKeys.add(queryKey);
            }
        });

        // reusing this context for other values we can eagerly determine for query options
        DefaultProcessingContext.Builder<K, T> contextBuilder = DefaultProcessingContext.builder();

        if (!missingKeys.isEmpty()) {
            // Collecting into a set means keys that share a source path are queried once.
            Set<QualifiedPath> sourcesToQuery = missingKeys.stream()
                                                           .map(sourceGetter)
                                                           .map(this::normalizePath)
                                                           .collect(Collectors.toSet());
            Map<QualifiedPath, ? extends HistoricalNode> queriedNodes =
                    queryForHistoricalNodes(sourcesToQuery, options.getTimeRange().orElse(null));

            for (K key : missingKeys) {
                QualifiedPath source = sourceGetter.apply(key);
                HistoricalNode node = queriedNodes.get(normalizePath(source));
                if (node != null) {
                    nodeMap.put(key, node);
                } else {
                    // Not found
                    String message = "Node not found for path: " + source;
                    logger.trace(message);

                    // Node was not found, mark this query key as bad quality for processing context
                    contextBuilder.addPropertyValue(key,
                            HistorianProperties.QUALITY_CODE,
                            QualityCode.Bad_NotFound.derive(message));
                }
            }
        }

        // Only resolved nodes with a known data type contribute a DATA_TYPE property.
        nodeMap.forEach((queryKey, mappedNode) -> mappedNode.dataType()
                                                            .ifPresent(dataType -> contextBuilder.addPropertyValue(
                                                                    queryKey,
                                                                    HistorianProperties.DATA_TYPE,
                                                                    dataType)));

        // Bad_NotFound qualities reach the processor only through onInitialize. When nothing
        // resolved, a single onError is sent instead and onInitialize is never called.
        if (nodeMap.isEmpty()) {
            processor.onError(QualityCode.Bad_NotFound.derive("No nodes found for query keys"));
            return nodeMap;
        }

        processor.onInitialize(contextBuilder.build());

        return nodeMap;
    }

    /**
     * Use the {@link #pathAdapter} to normalize the path for searching. This will check if the path as given is already
     * an adapted path. If the path is already adapted then it will be returned instead of attempting to
     * normalize it again.
     *
     * @param path the path to normalize
     * @return an <code>AdaptedQualifiedPath</code>
     */
    protected QualifiedPath normalizePath(QualifiedPath path) {
        return path instanceof AdaptedQualifiedPath aqp ? aqp : pathAdapter.normalize(path);
    }

    protected boolean isAggregationTypeSupported(AggregationType type) {
        // An aggregation is supported only when some native aggregate has the same identifier.
        return getNativeAggregates().stream().anyMatch(agg -> agg.identifier() == type.identifier());
    }

    protected boolean isComplexTypeSupported(ComplexQueryOptions<?> options) {
        Objects.requireNonNull(options, "options must not be null");
        ComplexPointType pointType = options.getPointType();
        Class<? extends ComplexQueryOptions<?>> expectedOptionsClass = pointType.getQueryOptionsClass();
        // Both conditions must hold: the type is listed, and the options are an instance of the
        // options class that type declares.
        return supportedComplexTypes.contains(pointType)
                && expectedOptionsClass.isInstance(options);
    }

    /**
     * Returning empty here is not an error. The key falls through to the batch query in
     * mapKeysToNodes.
     */
    protected abstract Optional<? extends HistoricalNode> lookupNode(QualifiedPath path);

    /**
     * Result keys are looked up by each query key's normalized source path. A path missing from the result
     * marks that key not found.
     */
    protected abstract Map<QualifiedPath, ? extends HistoricalNode> queryForHistoricalNodes(
            Set<QualifiedPath> paths,
            @Nullable TimeRange timeRange);

    protected abstract Optional<Integer> doQueryRaw(RawQueryOptions options, RawPointProcessor processor);

    /**
     * Checked at the start of every browse and query.
     */
    protected abstract boolean isEngineUnavailable();

    protected abstract void doBrowse(QualifiedPath root, BrowseFilter filter, BrowsePublisher results);
}
