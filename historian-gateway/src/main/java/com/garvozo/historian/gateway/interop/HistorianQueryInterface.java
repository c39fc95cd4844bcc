package com.garvozo.historian.gateway.interop;

import com.google.common.collect.LinkedHashMultimap;
import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.gateway.api.Historian;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.browsing.RootBrowsePublisher;
import com.garvozo.historian.gateway.api.query.processor.DefaultAnnotationProcessor;
import com.garvozo.historian.gateway.query.HistorianDataColumn;
import com.garvozo.historian.gateway.query.execution.AggregateHistoryQueryExecutor;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.historian.AnnotationQueryProvider;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * This class is the entry-point integration class between Historian providers and the Ignition Gateway
 */
public class HistorianQueryInterface implements TagHistoryQueryInterface {

    private final LoggerEx log = createLogger();
    private final Historian<?> historian;

    public HistorianQueryInterface(Historian<?> historian) {
        this.historian = historian;
    }

    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder().build(getClass().getSimpleName());
    }

    public Historian<?> getHistorian() {
        return this.historian;
    }

    /**
     * Returns the group key for the operation aggregator. When query flag 128 is set every
     * definition lands in the non-native group, and a definition with no aggregate is never
     * native.
     */
    private Boolean isAggregateNative(QueryController controller, ColumnQueryDefinition definition) {
        var rawOnly = controller.getQueryParameters().getQueryFlags().hasFlag(128);

        return !rawOnly && historianHasAggregate(definition.getAggregate());
    }

    private boolean historianHasAggregate(@Nullable Aggregate aggregate) {
        if (aggregate == null) {
            return false;
        }

        // With no query engine the answer is false. The aggregate's id must equal one of the
        // engine's native aggregation identifiers exactly.
        return historian.getQueryEngine()
            .map(query -> query.getNativeAggregates()
                .stream()
                .map(AggregationType::identifier)
                .anyMatch(aggId -> aggId.equals(aggregate.getId()))
            ).orElse(false);
    }

    @Override
    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        // Without a query engine the browse reports Bad_Unsupported instead of an empty result.
        if (historian.getQueryEngine().isEmpty()) {
            return Results.error(QualityCode.Bad_Unsupported);
        }

        try {
            // The publisher is built from the caller's root as given, while the engine browses the
            // normalized path.
            RootBrowsePublisher browsePublisher = new RootBrowsePublisher(root);

            // Normalize the provided browse path against the adapter
            QualifiedPath browseRoot = historian.getPathAdapter().normalize(root);

            historian.getQueryEngine().ifPresent(query -> query.browse(browseRoot, filter, browsePublisher));
            return browsePublisher.getResults();
        } catch (Exception e) {
            // Any failure in normalizing or browsing becomes an Error_Exception result; nothing is
            // thrown to the caller.
            log.errorf("Error browsing source '%s'", root, e);

            return Results.error(QualityCode.Error_Exception);
        }
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> paths, QueryController controller) {
        Optional<QueryEngine> queryEngineOptional = historian.getQueryEngine();
        if (queryEngineOptional.isEmpty()) {
            String message = "No query engine available for historian %s".formatted(historian.getName());
            // Every requested column gets the same Bad_NotFound error, with the historian name in
            // the message.
            return new ErroredQueryExecutor(paths, QualityCode.Bad_NotFound.derive(message));
        }
        QueryEngine queryEngine = queryEngineOptional.get();

        // A block size of zero or less means the requester wants raw data, so every column becomes a raw query
        if (controller.getBlockSize() <= 0L) {
            log.debugf("(id=%s) Creating raw query executor for %d columns",  controller.getQueryId(), paths.size());
            // All columns go to one executor here. Aggregates are not applied, the noRaw flag is
            // ignored and query flag 1 is not set, because createRawColumns is bypassed.
            return new HistorianRawQueryExecutor(
                queryEngine,
                paths.stream().map(
                    def -> HistorianDataColumn.createRaw(controller, def, historian.getPathAdapter())
                )
                    .toList(),
                controller
            );
        } else {
            ArrayList<HistoryQueryExecutor> executors = new ArrayList<>();
            // this query will contain two groups, one being native aggregates and the other being columns that will
            // be `processed` in the query engine
            OperationAggregator<ColumnQueryDefinition, Boolean, ResultNode> oppAgg = new OperationAggregator<>();

            // put all the query definitions through the operation aggregator
            oppAgg.put(paths, definition -> isAggregateNative(controller, definition));

            // when set, aggregates the engine doesn't know natively are reported as errors instead of raw data
            boolean noRaw = controller.getQueryParameters().getQueryFlags().hasFlag(256);

            // iterate through the groups. Each is separated into raw columns that can go to the raw query
            // executor and aggregated columns, which are further split by fill mode
            for (var set : oppAgg) {
                var rawColumns = new ArrayList<HistorianDataColumn<RawQueryKey>>();
                // Keeps fill modes in first-seen order and columns in insertion order within each
                // fill mode. A column equal to one already stored under the same fill mode is
                // dropped.
                LinkedHashMultimap<FillMode, HistorianDataColumn<AggregatedQueryKey>> aggColumns = LinkedHashMultimap.create();

                if (Boolean.TRUE.equals(set.getKey()) &&
                    controller.getBlockSize() > 0
                ) {
                    // The key is TRUE here, so every column is created as a native aggregate.
                    createAggregatedColumns(set.getValues(), controller, set.getKey())
                        .forEachOrdered(aggCol -> aggColumns.put(aggCol.getColumnKey().fillMode(), aggCol));
                } else {
                    // The stream is lazy. The flag side effect in createRawColumns happens only
                    // here, when it is consumed, and so before any executor runs.
                    createRawColumns(set.getValues(), controller, noRaw)
                        .forEachOrdered(rawColumns::add);
                }

                // raw data first - link together as needed
                if (!rawColumns.isEmpty()) {
                    executors.add(new HistorianRawQueryExecutor(queryEngine, rawColumns, controller));
                }

                // aggregated data next - iterate through the collection and add the executors to the list as needed
                for (var entry : aggColumns.asMap().entrySet()) {
                    var columns = entry.getValue();

                    if (FillMode.DERIVED.equals(entry.getKey())) {
                        // derived fill mode gets one executor per column
                        columns.stream()
                            .map(col -> new HistorianAggregatedQueryExecutor(queryEngine, List.of(col), controller))
                            .forEachOrdered(executors::add);
                    } else {
                        // Every non-derived fill mode shares a single executor for all its
                        // columns.
                        executors.add(new HistorianAggregatedQueryExecutor(queryEngine, columns, controller));
                    }
                }

                // Set the result nodes as needed
                var resultNodes = Stream.concat(rawColumns.stream(), aggColumns.values().stream())
                    .map(ResultNode.class::cast)
                    .toList();
                set.setResults(resultNodes);
            }

            log.debugf("(id=%s) Creating %d executor(s) for query", controller.getQueryId(), executors.size());

            // The combined executor runs every executor built above and reports the aggregator's
            // results.
            return AggregateHistoryQueryExecutor.create(executors, oppAgg.getResults());
        }
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) {
        // Density isn't supported; always an empty timeline
        return new TimelineSet(Collections.emptyList());
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId)
        throws Exception
    {
        // Paths are normalized before the branch, so an AnnotationQueryProvider also receives
        // adapter-normalized paths.
        var adapter = historian.getPathAdapter();
        var normalized = paths.stream()
            .map(adapter::normalize)
            .map(QualifiedPath.class::cast)
            .toList();

        // We prioritize direct control over annotations
        if (historian instanceof AnnotationQueryProvider aqp) {
            // Exceptions from the provider propagate to the caller.
            return aqp.queryAnnotations(normalized, start, end, filter, queryId);
        } else {
            // Without a query engine the result is an empty list rather than an error.
            return historian.getQueryEngine().map(queryEngine -> {
                // map the query paths to the AnnotationQueryKey type
                List<AnnotationQueryKey> queryKeys = normalized.stream().map(AnnotationQueryKey::new).toList();

                // Build the annotation options
                var annotationOptions = AnnotationQueryOptions.builder()
                    .startTime(start.getTime())
                    .endTime(end.getTime())
                    .addQueryKeys(queryKeys)
                    .typeFilter(filter)
                    .build();

                // The processor is given the same keys as the options, so the returned points can
                // be matched back to their paths.
                var processor = new DefaultAnnotationProcessor(queryKeys, queryId);

                // call query and send off to the processor
                queryEngine.query(annotationOptions, processor);
                return processor.getAsLegacyAnnotations();
            }).orElse(Collections.emptyList());
        }
    }

    private Stream<HistorianDataColumn<RawQueryKey>> createRawColumns(
        List<ColumnQueryDefinition> definitions,
        QueryController controller,
        boolean noRaw
    ) {
        // A column whose aggregate is not native still becomes a raw column. The aggregate and
        // fill mode are kept on it so the caller sees what was asked for.
        return definitions.stream()
            .map(d -> {
                var c = HistorianDataColumn.createRaw(controller, d, historian.getPathAdapter());

                // are we missing an aggregate?
                if (d.getAggregate() != null) {
                    // Only columns carrying an aggregate get the aggregate and fill mode set.
                    c.getBuilder().aggregate(d.getAggregate()).fillMode(d.getFillMode());

                    // No Raw: fix the data type and report the aggregate as not found
                    if (noRaw) {
                        // With noRaw, no raw data is presented for the column. It reports Float8
                        // and carries Bad_AggregateNotFound.
                        c.getBuilder()
                            .dataType(DataType.Float8)
                            .errorCode(QualityCode.Bad_AggregateNotFound);
                    }
                } else {
                    // plain raw column: set query flag 1 on the shared query flags
                    controller.getQueryParameters().getQueryFlags().setFlag(1, true);
                }

                return c;
            });
    }

    private Stream<HistorianDataColumn<AggregatedQueryKey>> createAggregatedColumns(
        List<ColumnQueryDefinition> definitions,
        QueryController controller,
        boolean nativeAggregate
    ) {
        // nativeAggregate is passed through unchanged to every column.
        return definitions.stream()
            .map(d -> HistorianDataColumn.createAggregated(controller, d, historian.getPathAdapter(), nativeAggregate));
    }
}
