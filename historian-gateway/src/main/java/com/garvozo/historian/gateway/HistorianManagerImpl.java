/*
 * Acts as the gateway's central historian facade. setup wires a license, an edge or standard
 * historian collection, a shared actor factory, a persistent record update, a Python aggregate and
 * store-and-forward flavors into the gateway context; startup and shutdown then drive that
 * collection. Storage calls normalize each item's path through the inner PathNormalizer, group
 * items by their 'histprov' component, hand each group to that historian's StorageEngine and fold
 * the per-group results into one QualityCode. Query, density, annotation and browse calls split
 * normalized paths by provider and dispatch each subset to a QueryEngine or
 * TagHistoryQueryInterface, merging the answers. setup must run first, because context, license,
 * historianCollection and legacyStorageRouter are only assigned there.
 */
package com.garvozo.historian.gateway;

import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.ComplexQueryKey;
import com.garvozo.historian.common.model.options.ComplexQueryOptions;
import com.garvozo.historian.common.model.options.DataPointQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.common.model.options.ResultWriterOptions;
import com.garvozo.historian.gateway.api.Historian;
import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.api.HistorianManager;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.browsing.BrowsePublisher;
import com.garvozo.historian.gateway.api.query.processor.AggregatedPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.ComplexPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.DefaultAnnotationProcessor;
import com.garvozo.historian.gateway.api.query.processor.DefaultMetadataProcessor;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.historian.gateway.api.storage.realtime.CollectorId;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.config.EdgeHistorianCollection;
import com.garvozo.historian.gateway.config.HistorianCollection;
import com.garvozo.historian.gateway.config.StandardHistorianCollection;
import com.garvozo.historian.gateway.interop.TagHistoryDataSinkBridge;
import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.historian.gateway.legacy.config.HistorianProviderRecord;
import com.garvozo.historian.gateway.license.HistorianLicense;
import com.garvozo.historian.gateway.query.aggregates.PythonAggregate;
import com.garvozo.historian.gateway.query.execution.AggregateHistoryQueryExecutor;
import com.garvozo.historian.gateway.query.writing.CalculationHistoryWriter;
import com.garvozo.historian.gateway.query.writing.HistoryWriter;
import com.garvozo.historian.gateway.query.writing.TallHistoryWriter;
import com.garvozo.historian.gateway.tags.actor.HistoryActorFactory;
import com.garvozo.historian.gateway.types.core.questdb.QuestDBServer;
import com.garvozo.historian.gateway.types.internal.InternalHistorian;
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianExtensionPoint;
import com.garvozo.historian.gateway.util.HistorianUtilities;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryFlags;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;
import com.garvozo.ignition.gateway.historian.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.slf4j.MDC;

import static com.garvozo.ignition.common.model.values.QualityCode.Bad_Failure;
import static com.garvozo.ignition.common.model.values.QualityCode.Bad_NotFound;
import static com.garvozo.ignition.common.model.values.QualityCode.Bad_PartialFailure;
import static com.garvozo.ignition.common.model.values.QualityCode.Bad_TrialExpired;
import static com.garvozo.ignition.common.model.values.QualityCode.Bad_Unsupported;
import static com.garvozo.ignition.common.model.values.QualityCode.Error_Configuration;
import static com.garvozo.ignition.common.model.values.QualityCode.Good;
import static com.garvozo.ignition.common.model.values.QualityCode.Uncertain_IncompleteOperation;

public class HistorianManagerImpl implements TagHistoryManager, HistorianManager, ExtensionPointManager<HistorianExtensionPoint<?>> {

    /**
     * Registered one by one with the store-and-forward manager as the last step of setup.
     */
    private static final List<PersistentFlavor<?>> STORE_FORWARD_FLAVORS = List.of(
        WellDefinedSystemFlavors.TAG_HISTORY, PackedHistoricalQualifiedValue.FLAVOR);

    /**
     * Returned directly, wrapped in Results.error, or repeated per item whenever a license check
     * fails; deriving from Bad_TrialExpired gives callers a bad quality that carries this
     * diagnostic text.
     */
    private static final QualityCode LICENSE_NOT_ALLOWED =
        Bad_TrialExpired.derive("The Historian Core module is not licensed for this functionality.");

    /**
     * Sentinel key for paths that cannot be normalized or keyed. Its name is the fallback grouping
     * value when a key has no 'histprov' component, and createQueryExecutor and storeAnnotations
     * compare against it with ==, so there only this exact instance counts as the error key.
     */
    private static final HistoryProviderDesc ERR_KEY = new HistoryProviderDesc("_err_", "");

    /**
     * One logger per concern (lifecycle, queries, browsing, storage); PathNormalizer and
     * LegacyStorageRouter derive sub-loggers from the core and storage loggers.
     */
    private static final LoggerEx CORE_LOGGER = LoggerEx.newBuilder().build("historian.manager");
    private static final LoggerEx QUERY_LOGGER = LoggerEx.newBuilder().build("historian.query");
    private static final LoggerEx BROWSE_LOGGER = LoggerEx.newBuilder().build("historian.query.browse");
    private static final LoggerEx STORAGE_LOGGER = LoggerEx.newBuilder().build("historian.storage");

    /**
     * Inner, non-static instance: it reads this manager's context and historian collection, so it
     * only works once setup has assigned them.
     */
    private final PathNormalizer pathNormalizer = new PathNormalizer();

    /**
     * Assigned in setup; this and the next three fields stay null until then.
     */
    private GatewayContext context;
    private HistorianLicense license;
    private HistorianCollection<?> historianCollection;
    private LegacyStorageRouter legacyStorageRouter;

    /**
     * Order matters: context is set first because LegacyStorageRouter copies it in its
     * constructor, and the actor factory is built before the collection so the collection and the
     * tag config manager share the same factory instance.
     */
    public void setup(GatewayContext context) throws Exception {
        this.context = context;

        license = HistorianLicense.getOrCreate(context);

        // Must follow the context assignment above; the router reads historianManager.context when
        // it is constructed.
        legacyStorageRouter = new LegacyStorageRouter(this);

        HistoryActorFactory historyActorFactory = new HistoryActorFactory(this);
        // Edge platforms get the edge collection and every other edition the standard one; both
        // receive the same actor factory and the core logger.
        historianCollection = PlatformEdition.isEdge() ?
            new EdgeHistorianCollection(context, historyActorFactory, CORE_LOGGER) :
            new StandardHistorianCollection(context, historyActorFactory, CORE_LOGGER);

        // Makes the collection's resource type metadata known to the configuration manager's
        // registry.
        context.getConfigurationManager()
            .getResourceTypeMetaRegistry()
            .register(historianCollection.getMeta());

        context.getTagManager()
            .getConfigManager()
            .registerActorFactory(historyActorFactory);

        // Asks the schema updater to update the persistent records described by the legacy
        // HistorianProviderRecord meta.
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{HistorianProviderRecord.META});

        // Adds the ad hoc Python aggregate and a factory for Python aggregates to the process-wide
        // aggregation function registry.
        AggregationFunctionRegistry.get()
            .register(new AdHocPythonAggregate(), new PythonAggregate.PythonAggregateFactory());

        // Each flavor is registered separately with the store-and-forward manager.
        STORE_FORWARD_FLAVORS.forEach(flavor -> context.getStoreAndForwardManager().registerDataFlavor(flavor));
    }

    /**
     * Checked at the start of every store and apply method, by storeAnnotations, and by
     * LegacyStorageRouter before it routes anything.
     */
    public boolean isLicensedForStorage() {
        return license.canStore();
    }

    /**
     * The directory move runs before the collection starts its historians, so they start against
     * the new location.
     */
    public void startup() {
        CORE_LOGGER.info("Starting...");
        maybeMoveInternalHistorianFiles();
        historianCollection.startup();
    }

    /**
     * The collection is shut down first, then the license, then the shared QuestDB server
     * instance.
     */
    public void shutdown() {
        CORE_LOGGER.info("Shutting down...");
        historianCollection.shutdown();
        license.shutdown();
        QuestDBServer.shutdownInstance();
    }

    public ResourceType getExtensionPointResourceType() {
        return historianCollection.getExtensionPointResourceType();
    }

    public ExtensionPointCollection<HistorianExtensionPoint<?>> getExtensionPointCollection() {
        return historianCollection.getExtensionPointCollection();
    }

    /**
     * Normalizes every key, groups the normalized keys by history provider name, builds one
     * MetadataQueryOptions per provider's QueryEngine and runs them in turn against a single
     * processor, which collects results and per-key failures alike. Keys that fail normalization,
     * lack a 'histprov' component or name a historian without a query engine are reported as
     * Bad_NotFound instead of failing the whole query.
     */
    public Results<MetadataPoint> queryMetadata(MetadataQueryOptions queryOptions) {
        if (!licenseAllowsQuerying()) {
            return Results.error(LICENSE_NOT_ALLOWED);
        }

        // Publisher id is the options' hash code in hex, so equal options produce the same id.
        String publisherId = Long.toHexString(queryOptions.hashCode());
        // The processor is built from the caller's original keys; normalization failures below are
        // reported with those original keys, while later failures use the normalized keys.
        DefaultMetadataProcessor processor = new DefaultMetadataProcessor(queryOptions.getQueryKeys(), publisherId);
        var queryKeys = queryOptions.getQueryKeys();
        var normalizedKeys = queryKeys.stream()
            .map(key -> {
                // fullHistory true asks the normalizer for a path that carries a history provider
                // component.
                Optional<QualifiedPath> normalized = pathNormalizer.normalizeHistoricalPath(key.identifier(), true);
                if (normalized.isEmpty()) {
                    processor.onKeyFailure(key, Bad_NotFound);
                    return Optional.<MetadataQueryKey>empty();
                }
                return Optional.of(new MetadataQueryKey(normalized.get()));
            })
            .flatMap(Optional::stream)
            .toList();
        // Keys without a 'histprov' component all land in the bucket named after ERR_KEY.
        var groupedByHistorianName = normalizedKeys.stream()
            .collect(Collectors.groupingBy(key ->
                key.identifier().getPathComponentOrElse("histprov", ERR_KEY.name())));

        Map<QueryEngine, MetadataQueryOptions> queriesToExecute = new HashMap<>();
        for (var keysPerHistorian : groupedByHistorianName.entrySet()) {
            String historyProvider = keysPerHistorian.getKey();
            List<MetadataQueryKey> historianQueryKeys = keysPerHistorian.getValue();
            // Resolved before the error-bucket check; for that bucket the lookup result is simply
            // not used.
            Optional<QueryEngine> queryEngine = getHistorian(historyProvider).flatMap(Historian::getQueryEngine);
            // Both the error bucket and a historian without a query engine fail every key of the
            // group with Bad_NotFound and skip to the next group.
            if (ERR_KEY.name().equals(historyProvider) || queryEngine.isEmpty()) {
                historianQueryKeys.forEach(key -> processor.onKeyFailure(key, Bad_NotFound));
                continue;
            }

            // Copies every other option from the caller's request and swaps in only this
            // provider's subset of keys.
            MetadataQueryOptions historianQueryOptions = MetadataQueryOptions.builder(queryOptions)
                .clearQueryKeys()
                .addQueryKeys(historianQueryKeys)
                .build();

            queriesToExecute.put(queryEngine.get(), historianQueryOptions);
        }

        // Engines run one after another on the calling thread; an exception from one is logged and
        // passed to the processor's onError, and the remaining engines still run.
        queriesToExecute.forEach(((engine, options) -> {
            try {
                engine.query(options, processor);
            } catch (Exception e) {
                CORE_LOGGER.errorf("Error querying metadata!", e);
                processor.onError(e);
            }
        }));

        return processor.getResults();
    }

    /**
     * Converts the new-style query and writer options into legacy TagHistoryQueryParams and runs
     * them through queryHistory, so data point queries share its license handling, column naming
     * and provider routing.
     */
    public void queryDataPoints(
        DataPointQueryOptions<?> queryOptions, ResultWriterOptions writerOptions, StreamingDatasetWriter datasetWriter) {

        TagHistoryQueryParams legacyQueryParams = HistorianUtilities.toLegacyQueryParams(queryOptions, writerOptions);

        queryHistory(legacyQueryParams, datasetWriter);
    }

    /**
     * Normalizes each point's source, groups points by historian name and hands every group
     * asynchronously to that historian's storage engine, gathering rejected points in failedData.
     * With blockForResult false it returns Uncertain_IncompleteOperation right after dispatch;
     * otherwise it waits for all groups and derives the quality from the failure count. Example:
     * 10 points with 3 failures gives Bad_PartialFailure 'Stored 7 out of 10 data points.', 10
     * failures gives Bad_Failure, none gives Good.
     */
    public QualityCode storeAtomicPoints(List<AtomicPoint<?>> atomicPoints, boolean blockForResult) {
        // The license check comes before anything else, so an unlicensed call neither normalizes
        // nor logs per point; an empty list after a passing check returns plain Good.
        if (!isLicensedForStorage()) {
            STORAGE_LOGGER.warnf("License does not allow data point storage");
            return LICENSE_NOT_ALLOWED;
        }

        if (atomicPoints.isEmpty()) {
            return Good;
        }

        var failedData = new ArrayList<AtomicPoint<?>>();
        var pointsGroupedByHistorian = new HashMap<String, List<AtomicPoint<?>>>();
        for (AtomicPoint<?> point : atomicPoints) {
            Optional<QualifiedPath> normalizedPath = pathNormalizer.normalizeHistoricalPath(point.source(), true);
            if (normalizedPath.isEmpty()) {
                failedData.add(point);
                continue;
            }

            // A missing 'histprov' component becomes the empty string, so all such points share
            // one group keyed by "".
            String historianName = StringUtils.defaultString(normalizedPath.get().getPathComponent("histprov"));
            AtomicPoint<?> snapshotPoint;
            // If normalization left the source unchanged the original point is reused, marked as a
            // snapshot when it is not one already; otherwise a new point is built on the
            // normalized path, keeping the point's snapshot timestamp or stamping the current
            // instant.
            if (normalizedPath.get().equals(point.source())) {
                snapshotPoint = point.isSnapshot() ? point : point.withSnapshot();
            } else {
                snapshotPoint = DataPointFactory.createAtomicPoint(
                    point.value(), point.quality(), point.timestamp(), normalizedPath.get(),
                    point.snapshotTimestamp().orElseGet(Instant::now));
            }

            pointsGroupedByHistorian.computeIfAbsent(historianName, k -> new ArrayList<>()).add(snapshotPoint);
        }

        // Normalization failures are logged; the call only returns early when every point failed,
        // otherwise the remaining points are stored and the failures still count toward the final
        // quality.
        if (!failedData.isEmpty()) {
            STORAGE_LOGGER.errorf("Failed to normalize %d data points", failedData.size());
            if (failedData.size() == atomicPoints.size()) {
                return Bad_Failure.derive("Failed to normalize all data points");
            }
        }

        // One future per dispatched group; groups whose historian is unknown or has no storage
        // engine are counted as failed at once and add no future.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (var entry : pointsGroupedByHistorian.entrySet()) {
            Optional<Historian<?>> historian = getHistorian(entry.getKey());
            if (historian.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not exist. Failed to store %d data points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            Optional<StorageEngine> storageInterface = historian.get().getStorageEngine();
            if (storageInterface.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not have a storage engine. Failed to store %d data points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            // The callback appends the points the StorageResult reports as failed to failedData
            // and logs them, including the result's error when one is present; successes are only
            // traced.
            var completionStage = storageInterface.get()
                .storeAtomic(entry.getValue())
                .thenAccept(result -> {
                    String historianName = entry.getKey();
                    List<AtomicPoint<?>> failed = result.failedData();
                    if (!failed.isEmpty()) {
                        failedData.addAll(failed);
                        result.error().ifPresentOrElse(
                            error -> STORAGE_LOGGER.errorf("Failed to store %d data points to historian '%s'", failed.size(), historianName, error),
                            () -> STORAGE_LOGGER.errorf("Failed to store %d data points to historian '%s'", failed.size(), historianName)
                        );
                    }

                    List<AtomicPoint<?>> succeeded = result.successfulData();
                    if (!succeeded.isEmpty()) {
                        STORAGE_LOGGER.tracef("Successfully stored %d data points to historian '%s'", succeeded.size(), historianName);
                    }
                });

            futures.add(completionStage.toCompletableFuture());
        }

        // Returns before any future completes, so failures found later are only logged and never
        // reach this caller's quality code.
        if (!blockForResult) {
            return Uncertain_IncompleteOperation.derive("Data points have been queued for storage.");
        }

        // qc stays null unless waiting itself failed; on interrupt the thread's interrupt flag is
        // restored before a Bad_Failure result is built.
        QualityCode qc = null;
        try {
            CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // The count in this message is only the failures recorded by the time the wait was cut
            // short.
            String message = "Interrupted! Failed to store %d data points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, ie);
            qc = Bad_Failure.derive(message);
        } catch (ExecutionException e) {
            String message = "Failed to store %d data points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, e);
            qc = Bad_Failure.derive(message);
        }

        // Precedence: a failed wait wins, then total failure, then partial failure; only an empty
        // failedData yields Good with the total count.
        if (qc != null) {
            return qc;
        } else if (failedData.size() == atomicPoints.size()) {
            return Bad_Failure.derive("Failed to store all %d data points.".formatted(atomicPoints.size()));
        } else if (!failedData.isEmpty()) {
            return Bad_PartialFailure
                .derive("Stored %d out of %d data points.".formatted(atomicPoints.size() - failedData.size(), atomicPoints.size()));
        }

        return Good.derive("Successfully stored %d data points.".formatted(atomicPoints.size()));
    }

    /**
     * Same flow as storeAtomicPoints, but metadata points go through storeComplex and each point
     * is always rebuilt with its normalized source via withSource, whether or not the path
     * changed. Quality messages name metadata points.
     */
    public QualityCode storeMetadataPoints(List<MetadataPoint> metadataPoints, boolean blockForResult) {
        if (!isLicensedForStorage()) {
            STORAGE_LOGGER.warnf("License does not allow metadata point storage");
            return LICENSE_NOT_ALLOWED;
        }

        if (metadataPoints.isEmpty()) {
            return Good;
        }

        var failedData = new ArrayList<MetadataPoint>();
        var pointsGroupedByHistorian = new HashMap<String, List<MetadataPoint>>();
        for (MetadataPoint point : metadataPoints) {
            Optional<QualifiedPath> normalizedPath = pathNormalizer.normalizeHistoricalPath(point.source(), true);
            if (normalizedPath.isEmpty()) {
                failedData.add(point);
                continue;
            }

            String historianName = StringUtils.defaultString(normalizedPath.get().getPathComponent("histprov"));
            pointsGroupedByHistorian.computeIfAbsent(historianName, k -> new ArrayList<>()).add(point.withSource(normalizedPath.get()));
        }

        if (!failedData.isEmpty()) {
            STORAGE_LOGGER.errorf("Failed to normalize %d metadata points", failedData.size());
            if (failedData.size() == metadataPoints.size()) {
                return Bad_Failure.derive("Failed to normalize all metadata points");
            }
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (var entry : pointsGroupedByHistorian.entrySet()) {
            Optional<Historian<?>> historian = getHistorian(entry.getKey());
            if (historian.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not exist. Failed to store %d metadata points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            Optional<StorageEngine> storageInterface = historian.get().getStorageEngine();
            if (storageInterface.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not have a storage engine. Failed to store %d metadata points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            var completionStage = storageInterface.get()
                .storeComplex(entry.getValue())
                .thenAccept(result -> {
                    String historianName = entry.getKey();
                    List<MetadataPoint> failed = result.failedData();
                    if (!failed.isEmpty()) {
                        failedData.addAll(failed);
                        result.error().ifPresentOrElse(
                            error -> STORAGE_LOGGER.errorf("Failed to store %d metadata points to historian '%s'", failed.size(), historianName, error),
                            () -> STORAGE_LOGGER.errorf("Failed to store %d metadata points to historian '%s'", failed.size(), historianName)
                        );
                    }

                    List<MetadataPoint> succeeded = result.successfulData();
                    if (!succeeded.isEmpty()) {
                        STORAGE_LOGGER.tracef("Successfully stored %d metadata points to historian '%s'", succeeded.size(), historianName);
                    }
                });

            futures.add(completionStage.toCompletableFuture());
        }

        if (!blockForResult) {
            return Uncertain_IncompleteOperation.derive("Metadata points have been queued for storage.");
        }

        QualityCode qc = null;
        try {
            CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            String message = "Interrupted! Failed to store %d metadata points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, ie);
            qc = Bad_Failure.derive(message);
        } catch (ExecutionException e) {
            String message = "Failed to store %d metadata points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, e);
            qc = Bad_Failure.derive(message);
        }

        if (qc != null) {
            return qc;
        } else if (failedData.size() == metadataPoints.size()) {
            return Bad_Failure.derive("Failed to store all %d metadata points".formatted(metadataPoints.size()));
        } else if (!failedData.isEmpty()) {
            return Bad_PartialFailure.derive("Stored %d out of %d metadata points".formatted(metadataPoints.size() - failedData.size(), metadataPoints.size()));
        }

        return Good.derive("Successfully stored %d metadata points".formatted(metadataPoints.size()));
    }

    /**
     * Same dispatch-and-fold flow as storeMetadataPoints, sending annotation points through
     * storeComplex; each point is rebuilt on its normalized source and the resulting quality
     * messages count annotation points.
     */
    public QualityCode storeAnnotationPoints(List<AnnotationPoint> annotationPoints, boolean blockForResult) {
        if (!isLicensedForStorage()) {
            STORAGE_LOGGER.warnf("License does not allow annotation point storage");
            return LICENSE_NOT_ALLOWED;
        }

        if (annotationPoints.isEmpty()) {
            return Good;
        }

        var failedData = new ArrayList<AnnotationPoint>();
        var pointsGroupedByHistorian = new HashMap<String, List<AnnotationPoint>>();
        for (AnnotationPoint point : annotationPoints) {
            Optional<QualifiedPath> normalizedPath = pathNormalizer.normalizeHistoricalPath(point.source(), true);
            if (normalizedPath.isEmpty()) {
                failedData.add(point);
                continue;
            }

            String historianName = StringUtils.defaultString(normalizedPath.get().getPathComponent("histprov"));
            pointsGroupedByHistorian.computeIfAbsent(historianName, k -> new ArrayList<>()).add(point.withSource(normalizedPath.get()));
        }

        if (!failedData.isEmpty()) {
            STORAGE_LOGGER.errorf("Failed to normalize %d annotation points", failedData.size());
            if (failedData.size() == annotationPoints.size()) {
                return Bad_Failure.derive("Failed to normalize all annotation points");
            }
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (var entry : pointsGroupedByHistorian.entrySet()) {
            Optional<Historian<?>> historian = getHistorian(entry.getKey());
            if (historian.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not exist. Failed to store %d annotation points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            Optional<StorageEngine> storageInterface = historian.get().getStorageEngine();
            if (storageInterface.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not have a storage engine. Failed to store %d annotation points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            var completionStage = storageInterface.get()
                .storeComplex(entry.getValue())
                .thenAccept(result -> {
                    String historianName = entry.getKey();
                    List<AnnotationPoint> failed = result.failedData();
                    if (!failed.isEmpty()) {
                        failedData.addAll(failed);
                        result.error().ifPresentOrElse(
                            error -> STORAGE_LOGGER.errorf("Failed to store %d annotation points to historian '%s'", failed.size(), historianName, error),
                            () -> STORAGE_LOGGER.errorf("Failed to store %d annotation points to historian '%s'", failed.size(), historianName)
                        );
                    }

                    List<AnnotationPoint> succeeded = result.successfulData();
                    if (!succeeded.isEmpty()) {
                        STORAGE_LOGGER.tracef("Successfully stored %d annotation points to historian '%s'", succeeded.size(), historianName);
                    }
                });

            futures.add(completionStage.toCompletableFuture());
        }

        if (!blockForResult) {
            return Uncertain_IncompleteOperation.derive("Annotations points have been queued for storage.");
        }

        QualityCode qc = null;
        try {
            CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            String message = "Interrupted! Failed to store %d annotation points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, ie);
            qc = Bad_Failure.derive(message);
        } catch (ExecutionException e) {
            String message = "Failed to store %d annotation points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, e);
            qc = Bad_Failure.derive(message);
        }

        if (qc != null) {
            return qc;
        } else if (failedData.size() == annotationPoints.size()) {
            return Bad_Failure.derive("Failed to store all %d annotation points".formatted(annotationPoints.size()));
        } else if (!failedData.isEmpty()) {
            return Bad_PartialFailure.derive("Stored %d out of %d annotation points".formatted(annotationPoints.size() - failedData.size(), annotationPoints.size()));
        }

        return Good.derive("Successfully stored %d annotation points".formatted(annotationPoints.size()));
    }

    /**
     * Normalizes the old and, except for retirements, the new source of each change and files the
     * change under the historian named by the old source's 'histprov' component. The grouped
     * changes go to each historian's applyChanges and the results are folded exactly as in
     * storeAtomicPoints. Unlike the point stores, a failed license check returns without logging.
     */
    public QualityCode applySourceChanges(List<SourceChangePoint> sourceChangePoints, boolean blockForResult) {
        if (!isLicensedForStorage()) {
            return LICENSE_NOT_ALLOWED;
        }

        if (sourceChangePoints.isEmpty()) {
            return Good;
        }

        var failedData = new ArrayList<SourceChangePoint>();
        var pointsGroupedByHistorian = new HashMap<String, List<SourceChangePoint>>();
        for (SourceChangePoint point : sourceChangePoints) {
            QualifiedPath oldSource = point.oldSource();
            var previousPathOpt = pathNormalizer.normalizeHistoricalPath(oldSource, true);
            if (previousPathOpt.isEmpty()) {
                failedData.add(point);
                continue;
            }

            // Retirements carry no new source, so only the old path matters; the original point is
            // reused when that path was already normalized, otherwise a retirement is rebuilt on
            // the normalized path with the same timestamp.
            if (point.isRetirement()) {
                SourceChangePoint retirementNormalized = previousPathOpt.get().equals(oldSource) ?
                    point : SourceChangePoint.retirement(previousPathOpt.get(), point.timestamp());
                pointsGroupedByHistorian.computeIfAbsent(
                    StringUtils.defaultString(previousPathOpt.get().getPathComponent("histprov")), k -> new ArrayList<>()
                ).add(retirementNormalized);
                continue;
            }

            QualifiedPath newSource = point.newSource();
            // A change whose new source cannot be normalized fails as a whole, even though its old
            // source was fine.
            var newPathOpt = pathNormalizer.normalizeHistoricalPath(newSource, true);
            if (newPathOpt.isEmpty()) {
                failedData.add(point);
                continue;
            }

            // When both paths came back unchanged the original point passes through untouched;
            // otherwise a new update point is built from both normalized paths, keeping the
            // original timestamp.
            if (newPathOpt.get().equals(newSource) && previousPathOpt.get().equals(oldSource)) {
                pointsGroupedByHistorian.computeIfAbsent(
                    StringUtils.defaultString(previousPathOpt.get().getPathComponent("histprov")), k -> new ArrayList<>()
                ).add(point);
                continue;
            }

            // Grouping always uses the old path's 'histprov' value, even when the normalized new
            // path names a different historian.
            pointsGroupedByHistorian.computeIfAbsent(
                StringUtils.defaultString(previousPathOpt.get().getPathComponent("histprov")), k -> new ArrayList<>()
            ).add(SourceChangePoint.update(previousPathOpt.get(), newPathOpt.get(), point.timestamp()));
        }

        if (!failedData.isEmpty()) {
            STORAGE_LOGGER.errorf("Failed to normalize %d source change points", failedData.size());
            if (failedData.size() == sourceChangePoints.size()) {
                return Bad_Failure.derive("Failed to normalize all source change points");
            }
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (var entry : pointsGroupedByHistorian.entrySet()) {
            Optional<Historian<?>> historian = getHistorian(entry.getKey());
            if (historian.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not exist. Failed to store %d source change points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            Optional<StorageEngine> storageInterface = historian.get().getStorageEngine();
            if (storageInterface.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not have a storage engine. Failed to store %d source change points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            var completionStage = storageInterface.get()
                .applyChanges(entry.getValue())
                .thenAccept(result -> {
                    String historianName = entry.getKey();
                    List<SourceChangePoint> failed = result.failedData();
                    if (!failed.isEmpty()) {
                        failedData.addAll(failed);
                        result.error().ifPresentOrElse(
                            error -> STORAGE_LOGGER.errorf("Failed to store %d source change points to historian '%s'", failed.size(), historianName, error),
                            () -> STORAGE_LOGGER.errorf("Failed to store %d source change points to historian '%s'", failed.size(), historianName)
                        );
                    }

                    List<SourceChangePoint> succeeded = result.successfulData();
                    if (!succeeded.isEmpty()) {
                        STORAGE_LOGGER.tracef("Successfully stored %d source change points to historian '%s'", succeeded.size(), historianName);
                    }
                });

            futures.add(completionStage.toCompletableFuture());
        }

        if (!blockForResult) {
            return Uncertain_IncompleteOperation.derive("Source change points have been queued for storage.");
        }

        QualityCode qc = null;
        try {
            CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            String message = "Interrupted! Failed to store %d source change points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, ie);
            qc = Bad_Failure.derive(message);
        } catch (ExecutionException e) {
            String message = "Failed to store %d source change points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, e);
            qc = Bad_Failure.derive(message);
        }

        if (qc != null) {
            return qc;
        } else if (failedData.size() == sourceChangePoints.size()) {
            return Bad_Failure.derive("Failed to store all %d source change points".formatted(sourceChangePoints.size()));
        } else if (!failedData.isEmpty()) {
            return Bad_PartialFailure.derive("Stored %d out of %d source change points".formatted(sourceChangePoints.size() - failedData.size(), sourceChangePoints.size()));
        }

        return Good.derive("Successfully stored %d source change points".formatted(sourceChangePoints.size()));
    }

    /**
     * Normalizes each change's source, replaces it only when normalization changed it, groups by
     * the source's 'histprov' value and applies each group through applyChanges; the result is
     * folded into one QualityCode exactly as in applySourceChanges, and an unlicensed call returns
     * without logging.
     */
    public QualityCode applyAnnotationChanges(List<AnnotationChangePoint> annotationChangePoints, boolean blockForResult) {
        if (!isLicensedForStorage()) {
            return LICENSE_NOT_ALLOWED;
        }

        if (annotationChangePoints.isEmpty()) {
            return Good;
        }

        var failedData = new ArrayList<AnnotationChangePoint>();
        var pointsGroupedByHistorian = new HashMap<String, List<AnnotationChangePoint>>();
        for (AnnotationChangePoint point : annotationChangePoints) {
            QualifiedPath source = point.source();
            var previousPathOpt = pathNormalizer.normalizeHistoricalPath(source, true);
            if (previousPathOpt.isEmpty()) {
                failedData.add(point);
                continue;
            }

            AnnotationChangePoint normalized = previousPathOpt.get().equals(source) ? point : point.withSource(previousPathOpt.get());
            pointsGroupedByHistorian.computeIfAbsent(
                StringUtils.defaultString(previousPathOpt.get().getPathComponent("histprov")), k -> new ArrayList<>()
            ).add(normalized);
        }

        if (!failedData.isEmpty()) {
            STORAGE_LOGGER.errorf("Failed to normalize %d annotation change points", failedData.size());
            if (failedData.size() == annotationChangePoints.size()) {
                return Bad_Failure.derive("Failed to normalize all annotation change points");
            }
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (var entry : pointsGroupedByHistorian.entrySet()) {
            Optional<Historian<?>> historian = getHistorian(entry.getKey());
            if (historian.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not exist. Failed to store %d annotation change points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            Optional<StorageEngine> storageInterface = historian.get().getStorageEngine();
            if (storageInterface.isEmpty()) {
                STORAGE_LOGGER.errorf("Historian '%s' does not have a storage engine. Failed to store %d annotation change points", entry.getKey(), entry.getValue().size());
                failedData.addAll(entry.getValue());
                continue;
            }

            var completionStage = storageInterface.get()
                .applyChanges(entry.getValue())
                .thenAccept(result -> {
                    String historianName = entry.getKey();
                    List<AnnotationChangePoint> failed = result.failedData();
                    if (!failed.isEmpty()) {
                        failedData.addAll(failed);
                        result.error().ifPresentOrElse(
                            error -> STORAGE_LOGGER.errorf("Failed to store %d annotation change points to historian '%s'", failed.size(), historianName, error),
                            () -> STORAGE_LOGGER.errorf("Failed to store %d annotation change points to historian '%s'", failed.size(), historianName)
                        );
                    }

                    List<AnnotationChangePoint> succeeded = result.successfulData();
                    if (!succeeded.isEmpty()) {
                        STORAGE_LOGGER.tracef("Successfully stored %d annotation change points to historian '%s'", succeeded.size(), historianName);
                    }
                });

            futures.add(completionStage.toCompletableFuture());
        }

        if (!blockForResult) {
            return Uncertain_IncompleteOperation.derive("Annotation change points have been queued for storage.");
        }

        QualityCode qc = null;
        try {
            CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            String message = "Interrupted! Failed to store %d annotation change points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, ie);
            qc = Bad_Failure.derive(message);
        } catch (ExecutionException e) {
            String message = "Failed to store %d annotation change points".formatted(failedData.size());
            STORAGE_LOGGER.error(message, e);
            qc = Bad_Failure.derive(message);
        }

        if (qc != null) {
            return qc;
        } else if (failedData.size() == annotationChangePoints.size()) {
            return Bad_Failure.derive("Failed to store all %d annotation change points".formatted(annotationChangePoints.size()));
        } else if (!failedData.isEmpty()) {
            return Bad_PartialFailure.derive("Stored %d out of %d annotation change points".formatted(annotationChangePoints.size() - failedData.size(), annotationChangePoints.size()));
        }

        return Good.derive("Successfully stored %d annotation change points".formatted(annotationChangePoints.size()));
    }

    /**
     * An unknown historian name yields an Unknown status with a raw 'Unknown provider' message
     * rather than null.
     */
    @Override
    public ProfileStatus getStatus(String provider) {
        return getHistorian(provider)
            .map(Historian::getStatus)
            .orElse(new ProfileStatus(ProfileStatus.State.Unknown, LocalizedString.createRaw("Unknown provider")));
    }

    /**
     * The collection may answer null for an unknown name; the callers in this class treat null as
     * not found.
     */
    public TagHistoryQueryInterface getQueryInterface(String provider) {
        return historianCollection.getQueryInterface(provider);
    }

    /**
     * Null when the tag manager has no provider of that name; getHistoryQueryInterfaceFor turns a
     * null provider into an empty Optional through its instanceof checks.
     */
    private TagProvider getTagProvider(String name) {
        return context.getTagManager().getTagProvider(name);
    }

    /**
     * Key function for the OperationAggregator in queryHistory. It normalizes without forcing a
     * history provider, writes the qualified path back into the column definition as a side
     * effect, and keys the column by its 'histprov' value or, failing that, its 'prov' value.
     * Example: a path with histprov 'Core' and prov 'default' keys as {histprov/Core}; a path that
     * cannot be normalized keys as ERR_KEY.
     */
    private HistoryProviderDesc keyColumnQueryDef(ColumnQueryDefinition colDef) {
        return pathNormalizer.normalizeHistoricalPath(colDef.getPath(), false)
            .map(path -> {
                // update the col def's path to be qualified
                colDef.setPath(path);
                // a history provider component takes precedence over the tag provider
                String type = path.hasPathComponent("histprov") ? "histprov" : "prov";
                return new HistoryProviderDesc(path.getPathComponent(type), type);
            })
            .orElse(ERR_KEY);
    }

    /**
     * Pipeline: derive a query id, create a writer for the return format, expand paths into column
     * definitions, group the columns by provider, build one executor per group (errored executors
     * when unlicensed or unresolved), then wrap them in an aggregate executor that the writer
     * drives through execute().
     */
    public void queryHistory(TagHistoryQueryParams query, StreamingDatasetWriter writer) {
        // CRC over paths, time range, return size, aggregation mode and return format, printed in
        // hex; identical requests get the same id, which tags every log line of this query.
        String queryId = Long.toHexString(CRCUtil.crc(
            Arrays.asList(query.getPaths(), query.getStartDate(), query.getEndDate(),
                query.getReturnSize(), query.getAggregationMode(), query.getReturnFormat())));
        long opStart = System.currentTimeMillis();

        // The query id sits in the logging MDC only inside this block; try-with-resources removes
        // it even when execution throws.
        try (MDC.MDCCloseable ignored = MDC.putCloseable("query-id", queryId)) {
            // Guarded so the dates and flags are only formatted when debug output will actually be
            // written.
            if (QUERY_LOGGER.isDebugEnabled()) {
                QUERY_LOGGER.debugf("(id=%s) Starting history query for %d tag(s). Parameters: " +
                        "[%s -> %s, %d points, '%s', '%s'] Paths: [%s] Aliases: [%s] Aggregation Mode Overrides: [%s] Flags: [%s]",
                    queryId, query.getPaths().size(),
                    FormatUtil.formatDateFull(query.getStartDate()), FormatUtil.formatDateFull(query.getEndDate()),
                    query.getReturnSize(), query.getAggregationMode(), query.getReturnFormat(),
                    query.getPaths(), query.getAliases(), query.getColumnAggregationModes(),
                    TagHistoryQueryFlags.toDescriptiveString(query.getQueryFlags()));
            }

            HistoryWriter histWriter = createHistoryWriter(query, writer, queryId);

            List<ColumnQueryDefinition> columnDefs = createColumnDefinitions(query);

            OperationAggregator<ColumnQueryDefinition, HistoryProviderDesc, ResultNode> opAgg = new OperationAggregator<>();
            // Groups the columns by the key from keyColumnQueryDef; that call also rewrites each
            // column's path, so it has to run before the executors read the columns.
            opAgg.put(columnDefs, this::keyColumnQueryDef);

            QUERY_LOGGER.debugf("(id=%s) Broke input columns into %d subsets. Keys=%s", queryId, opAgg.getKeys().size(), opAgg.getKeys());

            // Checked once per query; when it fails every executor becomes an errored executor, so
            // the writer still produces its columns with bad quality instead of the query
            // throwing.
            boolean licenseAllows = licenseAllowsQuerying();

            var executors = createQueryExecutors(opAgg, histWriter, licenseAllows);
            // The aggregate receives every executor plus the result nodes that
            // createQueryExecutors stored back into each set.
            var agg = AggregateHistoryQueryExecutor.create(executors, opAgg.getResults());

            // The writer needs its executor before execute() starts the query.
            histWriter.setQueryExecutor(agg);
            histWriter.execute();

            QUERY_LOGGER.debugf("(id=%s) Finished history query after %s", queryId, FormatUtil.formatDurationSince(opStart));
        }
    }

    /**
     * Wraps license.canQuery() and limits the warning to once per minute, so frequent queries do
     * not flood the log.
     */
    private boolean licenseAllowsQuerying() {
        boolean licenseAllows = license.canQuery();
        if (!licenseAllows) {
            LogUtil.logOncePerMinute(QUERY_LOGGER, Level.WARN, "The historian Core module is not licensed and the demo period has expired. No data will be returned.");
        }
        return licenseAllows;
    }

    /**
     * Builds one executor per aggregation set and stores a copy of that executor's column nodes as
     * the set's results, which the aggregator later gathers through getResults.
     */
    private List<HistoryQueryExecutor> createQueryExecutors(
        OperationAggregator<ColumnQueryDefinition, HistoryProviderDesc, ResultNode> opAgg,
        QueryController controller,
        boolean licenseAllows) {

        var executors = new ArrayList<HistoryQueryExecutor>();
        for (var set : opAgg) {
            HistoryQueryExecutor executor = createQueryExecutor(set, controller, licenseAllows);
            executors.add(executor);
            set.setResults(new ArrayList<>(executor.getColumnNodes()));
        }
        return executors;
    }

    private HistoryQueryExecutor createQueryExecutor(
        AggregationSet<ColumnQueryDefinition, HistoryProviderDesc, ResultNode> set,
        QueryController controller,
        boolean licenseAllows) {

        var provider = set.getKey();
        var provCols = set.getValues();

        // ERR_KEY is compared by identity. A provider without a query interface is logged and
        // falls through to an errored executor with Bad_NotFound, while a failed license gives
        // LICENSE_NOT_ALLOWED for every column in the set.
        if (licenseAllows && provider != ERR_KEY) {
            var historyQueryInterface = getQueryInterfaceForProvider(provider);
            if (!historyQueryInterface.isEmpty()) {
                return historyQueryInterface.get().createQuery(provCols, controller);
            } else {
                logProviderNotFound(provider, controller.getQueryId(), "values");
            }
        }

        return new ErroredQueryExecutor(provCols, licenseAllows ? Bad_NotFound : LICENSE_NOT_ALLOWED);
    }

    /**
     * Writes a two-column dataset of timestamp and density, where density is the number of
     * timeline hits at a timestamp divided by the number of paths requested. Rows are written only
     * at event timestamps reported by the timeline set, starting at start and stopping before end.
     * Example: 4 paths with 3 hits at one instant writes 0.75 for that row.
     */
    public void queryHistoryDensity(StreamingDatasetWriter writer, List<? extends Path> paths, Date start, Date end) throws Exception {
        TimelineSet timelines = queryHistoryDensity(toQualifiedPaths(paths), start, end);

        writer.initialize(new String[]{"timestamp", "density"}, new Class[]{Date.class, Double.class}, false, -1);

        // A null timeline set still leaves an initialized, empty dataset for the writer.
        if (timelines == null) {
            writer.finish();
            return;
        }

        // The denominator is the size of the caller's path list as given.
        double tagCount = paths.size();

        long ts = start.getTime();
        long endTs = end.getTime();

        while (ts < endTs) {
            double density = timelines.hitCount(ts) / tagCount;
            writer.write(new Object[]{new Date(ts), density}, null);

            // The next row's timestamp is whatever nextEvent reports from ts + 1, so rows follow
            // the timeline's events rather than a fixed step.
            ts = timelines.nextEvent(ts + 1);
        }

        writer.finish();
    }

    /**
     * Unlike the other query entry points, an unlicensed call throws IllegalStateException with
     * the license diagnostic instead of returning empty data; otherwise paths are grouped per
     * provider and each provider's timelines are merged.
     */
    public TimelineSet queryHistoryDensity(List<QualifiedPath> qpaths, Date start, Date end) throws Exception {
        if (!licenseAllowsQuerying()) {
            throw new IllegalStateException(LICENSE_NOT_ALLOWED.getDiagnosticMessage());
        }

        String queryId = Long.toHexString(CRCUtil.crc(Arrays.asList(qpaths, start, end)));

        var perProvider = qpaths.stream()
            .collect(Collectors.groupingBy(this::historyProviderForPath));

        return queryHistoryDensity(perProvider, start, end, queryId);
    }

    /**
     * Providers without a query interface are logged and skipped, so the merged set only holds
     * timelines from providers that answered; an exception from a provider propagates to the
     * caller.
     */
    private TimelineSet queryHistoryDensity(
        Map<HistoryProviderDesc, List<QualifiedPath>> perProvider, Date start, Date end, String queryId) throws Exception {

        TimelineSet timelines = new TimelineSet(new ArrayList<>());

        for (var entry : perProvider.entrySet()) {
            var provider = entry.getKey();
            var paths = entry.getValue();
            var queryInterface = getQueryInterfaceForProvider(provider);
            if (queryInterface.isEmpty()) {
                logProviderNotFound(provider, queryId, "density");
                continue;
            }

            TimelineSet timelineSet = queryInterface.get().queryDensity(paths, start, end, queryId);
            timelines.merge(timelineSet);
        }

        return timelines;
    }

    /**
     * For 'histprov' keys the historian's own query interface is tried first; any key then falls
     * back to treating the name as a tag provider and asking it for a history query interface.
     * Example: {prov/default} goes straight to the tag provider named 'default'.
     */
    private Optional<TagHistoryQueryInterface> getQueryInterfaceForProvider(HistoryProviderDesc provider) {
        if ("histprov".equalsIgnoreCase(provider.type())) {
            var directInterface = getQueryInterface(provider.name());
            if (directInterface != null)
                return Optional.of(directInterface);
        }

        return getHistoryQueryInterfaceFor(getTagProvider(provider.name()));
    }


    /**
     * Works like queryMetadata, except that a historian without a QueryEngine is not failed: its
     * paths are answered through the path-based queryAnnotations and converted to
     * AnnotationPoints. Both kinds of results are merged and sorted, and the processor's quality
     * is carried over only when it is not good.
     */
    public Results<AnnotationPoint> queryAnnotations(AnnotationQueryOptions queryOptions) {
        if (!licenseAllowsQuerying()) {
            return Results.error(LICENSE_NOT_ALLOWED);
        }

        String publisherId = Long.toHexString(queryOptions.hashCode());

        DefaultAnnotationProcessor processor = new DefaultAnnotationProcessor(queryOptions.getQueryKeys(), publisherId);

        var queryKeys = queryOptions.getQueryKeys();
        var normalizedKeys = queryKeys.stream()
            .map(key -> {
                Optional<QualifiedPath> normalized = pathNormalizer.normalizeHistoricalPath(key.identifier(), true);
                if (normalized.isEmpty()) {
                    processor.onKeyFailure(key, Bad_NotFound);
                    return Optional.<AnnotationQueryKey>empty();
                }

                return Optional.of(new AnnotationQueryKey(normalized.get()));
            })
            .flatMap(Optional::stream)
            .toList();
        var groupedByHistorianName = normalizedKeys.stream()
            .collect(Collectors.groupingBy(key ->
                key.identifier().getPathComponentOrElse("histprov", ERR_KEY.name())));

        Map<QueryEngine, AnnotationQueryOptions> queriesToExecute = new HashMap<>();
        List<AnnotationPoint> annotationPointList = new ArrayList<>();
        for (var keysPerHistorian : groupedByHistorianName.entrySet()) {
            String historyProvider = keysPerHistorian.getKey();

            List<AnnotationQueryKey> historianQueryKeys = keysPerHistorian.getValue();
            Optional<QueryEngine> queryEngine = getHistorian(historyProvider).flatMap(Historian::getQueryEngine);

            // Only the error bucket fails outright here; a missing engine takes the path-based
            // route below.
            if (ERR_KEY.name().equals(historyProvider)) {
                historianQueryKeys.forEach(key -> processor.onKeyFailure(key, Bad_NotFound));
                continue;
            }

            if (queryEngine.isEmpty()) {
                // Without a time range both start and end default to the current instant.
                Optional<TimeRange> dateRange = queryOptions.getTimeRange();
                Date startTime = dateRange.map(range -> Date.from(range.startTime())).orElseGet(() -> Date.from(Instant.now()));
                Date endTime = dateRange.map(range -> Date.from(range.endTime())).orElseGet(() -> Date.from(Instant.now()));

                // Paths are picked from the caller's original, unnormalized keys whose first path
                // component equals the provider name.
                List<QualifiedPath> pathList = queryKeys.stream().map(AnnotationQueryKey::identifier).filter(
                    path -> path.getFirstPathComponent().equals(historyProvider)).toList();

                List<Annotation> res = queryAnnotations(pathList, startTime, endTime, queryOptions.getTypeFilter());

                res.stream()
                    .map(HistorianUtilities::toAnnotationPoint)
                    .forEach(annotationPointList::add);
                continue;
            }

            AnnotationQueryOptions historianQueryOptions = AnnotationQueryOptions.builder(queryOptions)
                .clearQueryKeys()
                .addQueryKeys(historianQueryKeys)
                .build();

            queriesToExecute.put(queryEngine.get(), historianQueryOptions);
        }

        queriesToExecute.forEach(((engine, options) -> {
            try {
                engine.query(options, processor);
            } catch (Exception e) {
                CORE_LOGGER.errorf("Error querying annotations!", e);
                processor.onError(e);
            }
        }));

        Results<AnnotationPoint> processorResults = processor.getResults();

        // Guards against the processor reporting no result list.
        if (processorResults.getResults() != null) {
            annotationPointList.addAll(processorResults.getResults());
        }

        // Sorted by AnnotationPoint's natural ordering, so engine and path-based results form one
        // sequence.
        Collections.sort(annotationPointList);

        Results<AnnotationPoint> finalResults = Results.of(annotationPointList);
        // A non-good quality from the processor is copied onto the merged result, so an engine
        // error still shows even when other results exist.
        if (processorResults.getResultQuality().isNotGood()) {
            finalResults.setResultQuality(processorResults.getResultQuality());
        }

        return finalResults;
    }

    /**
     * Returns an empty list when querying is not licensed; otherwise it qualifies and normalizes
     * the paths, silently dropping those that fail, groups them by provider and queries each
     * provider in turn.
     */
    public List<Annotation> queryAnnotations(List<? extends Path> paths, Date start, Date end, TypeFilter filter) {
        if (!licenseAllowsQuerying()) {
            return List.of();
        }

        List<QualifiedPath> qpaths = toQualifiedPaths(paths);

        String queryId = Long.toHexString(CRCUtil.crc(Arrays.asList(qpaths, start, end)));
        long opStart = System.currentTimeMillis();
        QUERY_LOGGER.debugf(
            "(id=%s) Starting annotation query. Start=%s, end=%s, filter=%s, raw paths=%s, qualified paths=%s",
            queryId, start, end, filter, paths, qpaths);

        var perProvider = qpaths.stream()
            .collect(Collectors.groupingBy(this::historyProviderForPath));

        List<Annotation> annotations = queryAnnotations(perProvider, start, end, filter, queryId);
        QUERY_LOGGER.debugf("(id=%s) Finished annotation query in %s. Result size=%d", queryId, FormatUtil.formatDurationSince(opStart),
            annotations.size());
        return annotations;
    }

    /**
     * Missing providers are only logged and skipped, but the first provider that throws ends the
     * loop with an empty list, discarding annotations already collected from other providers.
     */
    private List<Annotation> queryAnnotations(Map<HistoryProviderDesc, List<QualifiedPath>> perProvider,
                                              Date start, Date end, TypeFilter filter, String queryId) {
        var annotations = new ArrayList<Annotation>();
        for (var entry : perProvider.entrySet()) {
            HistoryProviderDesc provider = entry.getKey();
            var providerPaths = entry.getValue();
            var queryInterface = getQueryInterfaceForProvider(provider);
            if (queryInterface.isEmpty()) {
                logProviderNotFound(provider, queryId, "annotations");
                continue;
            }

            try {
                List<Annotation> result = queryInterface.get().queryAnnotations(providerPaths, start, end, filter, queryId);
                annotations.addAll(result);
            } catch (Exception e) {
                // The query id prefix is only added when debug logging is enabled.
                QUERY_LOGGER.errorf("%sError querying historical annotations for provider '%s'.",
                    (QUERY_LOGGER.isDebugEnabled() ? String.format("(id=%s) ", queryId) : ""), provider, e);
                return Collections.emptyList();
            }
        }
        return annotations;
    }

    /**
     * Returns one QualifiedValue per annotation. Paths are normalized in place, annotations are
     * grouped by provider, and each group is answered as follows: the error key gets
     * Bad_Unsupported, an unknown historian gets Error_Configuration, a historian that stores
     * annotations itself gets its own results, and any other historian uses its storage engine or
     * gets Bad_Unsupported when it has none.
     */
    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        long start = System.currentTimeMillis();

        STORAGE_LOGGER.tracef("Store annotations called: %s", annotations);
        if (!isLicensedForStorage()) {
            STORAGE_LOGGER.warnf("License does not allow annotation storage");
            // One LICENSE_NOT_ALLOWED value per annotation keeps the result size equal to the
            // input size.
            return Collections.nCopies(annotations.size(), LICENSE_NOT_ALLOWED.toValue());
        }

        // normalize the annotation paths in place
        annotations.forEach(a ->
            pathNormalizer.normalizeHistoricalPath(a.getPath(), true).ifPresent(a::updatePath));
        // Annotations whose path could not be normalized keep their original path and are grouped
        // by it below.
        STORAGE_LOGGER.debugf("Storing annotations with adjusted paths: %s", annotations);

        OperationAggregator<Annotation, HistoryProviderDesc, QualifiedValue> opAgg = new OperationAggregator<>();
        // historyProviderForPath prefers 'histprov' over 'prov' and maps only a null path to
        // ERR_KEY.
        opAgg.put(annotations, item -> historyProviderForPath(item.getPath()));

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (AggregationSet<Annotation, HistoryProviderDesc, QualifiedValue> set : opAgg) {
            HistoryProviderDesc hpd = set.getKey();
            // Only annotations with a null path get ERR_KEY here, and the whole group is answered
            // with Bad_Unsupported.
            if (hpd == ERR_KEY) {
                QualityCode resultVal =
                    Bad_Unsupported.derive(
                        "Remote tag history providers do not support annotation storage");

                set.setResults(Collections.nCopies(set.getValues().size(), resultVal.toValue()));
                continue;
            }

            Optional<Historian<?>> hp = getHistorian(hpd.name());
            if (hp.isEmpty()) {
                QualityCode resultVal = Error_Configuration.derive("History provider '%s' not found".formatted(hpd.name()));
                set.setResults(Collections.nCopies(set.getValues().size(), resultVal.toValue()));
                continue;
            }

            Historian<?> historian = hp.get();
            if (historian instanceof AnnotationStorageProvider asp) {
                // storage provider implements annotation storage interface directly
                set.setResults(asp.storeAnnotations(set.getValues()));
                continue;
            }

            // New annotations go through storeComplex and deleted or updated ones through
            // applyChanges; the two calls are chained so they run one after the other, and both
            // feed resultingValues.
            historian.getStorageEngine().ifPresentOrElse(si -> {
                List<AnnotationPoint> annotationPoints = new ArrayList<>();
                List<AnnotationChangePoint> changePoints = new ArrayList<>();
                for (Annotation annotation : set.getValues()) {
                    if (annotation.isDeleted() || annotation.isUpdated()) {
                        changePoints.add(HistorianUtilities.toAnnotationChangePoint(annotation));
                    } else {
                        annotationPoints.add(HistorianUtilities.toAnnotationPoint(annotation));
                    }
                }

                // Filled by countAnnotationResults, so values are ordered by outcome per call
                // (failures before successes) rather than by the order of set.getValues().
                List<QualifiedValue> resultingValues = new ArrayList<>();
                // Starts from an already completed future so either step can be appended
                // conditionally.
                var future = CompletableFuture.<Void>completedFuture(null);
                if (!annotationPoints.isEmpty()) {
                    future = future
                        .thenCompose(v -> si.storeComplex(annotationPoints))
                        .thenAccept(sr -> countAnnotationResults(resultingValues, sr, hpd.name()));
                }

                if (!changePoints.isEmpty()) {
                    future = future
                        .thenCompose(v -> si.applyChanges(changePoints))
                        .thenAccept(sr -> countAnnotationResults(resultingValues, sr, hpd.name()));
                }

                // The set receives its results only after every chained step has finished.
                future = future.thenRun(() -> set.setResults(resultingValues));
                futures.add(future);
            }, () -> {
                QualityCode resultVal = Bad_Unsupported.derive(
                    "Historian '%s' does not support annotation storage".formatted(hpd.name()));
                set.setResults(Collections.nCopies(set.getValues().size(), resultVal.toValue()));
            });
        }

        // Waits for every engine-backed group; a failure here is only logged, and the results
        // gathered by the aggregator are returned either way.
        try {
            CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            STORAGE_LOGGER.errorf("Interrupted! Failed to store %d annotations", annotations.size(), ie);
        } catch (ExecutionException e) {
            STORAGE_LOGGER.errorf("Failed to store %d annotations", annotations.size(), e);
        }

        List<QualifiedValue> res = opAgg.getResults();
        STORAGE_LOGGER.debugf("Finished storing %d annotations to %d providers in %s",
            annotations.size(), opAgg.getKeys().size(), FormatUtil.formatDurationSince(start));
        STORAGE_LOGGER.tracef("Results: %s", res);
        return res;
    }

    /**
     * Appends one Bad_Failure value per failed item, then one Good value per stored item. Example:
     * 2 failed and 3 stored items add five values, the two failures first.
     */
    private static void countAnnotationResults(List<QualifiedValue> results, StorageResult<?> result, String historianName) {
        List<?> failed = result.failedData();
        if (!failed.isEmpty()) {
            QualityCode resultVal =
                Bad_Failure.derive("Failed to store %d annotations to historian '%s'"
                    .formatted(failed.size(), historianName));

            results.addAll(Collections.nCopies(failed.size(), resultVal.toValue()));
        }

        List<?> succeeded = result.successfulData();
        if (!succeeded.isEmpty()) {
            results.addAll(Collections.nCopies(succeeded.size(), Good.toValue()));
        }
    }

    /**
     * Normalize any types of path to a {@link QualifiedPath}, extracting tag + history provider if present.
     */
    private List<QualifiedPath> toQualifiedPaths(List<? extends Path> paths) {
        // Null or empty input gives an empty list; paths that fail normalization are dropped, so
        // the output can be shorter than the input and positions no longer line up.
        if (paths == null || paths.isEmpty()) {
            return Collections.emptyList();
        }

        return paths.stream()
            .map(path -> {
                QualifiedPath qualifiedPath = toQualifiedPath(path);
                return pathNormalizer.normalizeHistoricalPath(qualifiedPath, true).orElse(null);
            })
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Given a {@link QualifiedPath}, calculate the most relevant property used to determine the correct historical interface,
     * and also extract that relevant identifier.
     *
     * @see HistoryProviderDesc
     */
    private HistoryProviderDesc historyProviderForPath(QualifiedPath path) {
        // Prefers 'histprov' over 'prov', matching keyColumnQueryDef; only a null path maps to
        // ERR_KEY.
        if (path == null) {
            return ERR_KEY;
        }

        String providerType = path.hasPathComponent("histprov") ? "histprov" : "prov";
        String provider = path.getPathComponent(providerType);
        return new HistoryProviderDesc(provider, providerType);
    }

    /**
     * Dispatches on the id of the root's first path component: none, blank or 'sys' lists the
     * historians, 'histprov' browses that provider, and anything else throws
     * InvalidQualifiedPathException.
     */
    public Results<Result> browseHistoricalTags(QualifiedPath root, @Nullable BrowseFilter filter)
        throws InvalidQualifiedPathException {

        BROWSE_LOGGER.debugf("Browsing historical tags. Root: %s, filter: %s", root, filter);

        if (!licenseAllowsQuerying()) {
            BROWSE_LOGGER.debugf("License doesn't allow browsing. Root: %s, filter: %s", root, filter);
            return Results.error(LICENSE_NOT_ALLOWED);
        }

        Results<? extends Result> ret = null;

        String levelId = root == null ? "sys" : root.getFirstPathComponentId();
        if (StringUtils.isBlank(levelId) || "sys".equals(levelId)) {
            ret = browseHistoricalProviders();
        } else if ("histprov".equals(levelId)) {
            String provider = root.getFirstPathComponent();
            TagHistoryQueryInterface prov = getQueryInterface(provider);
            if (prov == null) {
                return Results.error(Bad_NotFound.derive(String.format("Unknown provider '%s'", provider)));
            }

            // When the filter asks to avoid the cache, the provider is first browsed from a null
            // root with that filter, then browsed again from the requested root.
            if (filter != null && filter.isAvoidCache()) {
                prov.browse(null, filter);
            }

            // A null filter is replaced by a default BrowseFilter.
            ret = prov.browse(root, Objects.requireNonNullElse(filter, new BrowseFilter()));
        }

        if (ret == null) {
            throw new InvalidQualifiedPathException(root);
        }

        BROWSE_LOGGER.debugf("Browse results: %s", ret);
        // Unchecked cast from the wildcard result type; the entries are only read as Result.
        return (Results<Result>) ret;
    }

    /**
     * Lists every historian in the collection as a BasicResult built with the flag true, on a path
     * holding a single 'histprov' component with the historian's name.
     */
    protected Results<Result> browseHistoricalProviders() {
        List<Result> results = historianCollection.getHistorians().stream()
            .<Result>map(h -> {
                QualifiedPath path = new QualifiedPath().extend("histprov", h.getName());
                return new BasicResult(path, true);
            })
            .toList();

        return new Results<>(results);
    }

    /**
     * Wraps the collection's nullable lookup in an Optional.
     */
    private Optional<Historian<?>> getHistorian(String name) {
        return Optional.ofNullable(historianCollection.getHistorian(name));
    }

    /**
     * Engines handed out are wrapped in LicensedStorageEngine, so the license is checked again on
     * every store call rather than only when the engine is obtained.
     */
    @Override
    public Optional<StorageEngine> getStorageEngine(String historianName) {
        return getHistorian(historianName)
            .flatMap(historian -> historian.getStorageEngine().map(engine -> new LicensedStorageEngine(historian.getName(), engine, license)));
    }

    /**
     * Wrapped in LicensedQueryEngine, so every browse or query call checks the license at the
     * moment it runs.
     */
    public Optional<QueryEngine> getQueryEngine(String historianName) {
        return getHistorian(historianName)
            .flatMap(historian -> historian.getQueryEngine().map(engine -> new LicensedQueryEngine(historian.getName(), engine, license)));
    }

    /**
     * Same list as getTagHistoryProviders: the names of all historians in the collection.
     */
    @Override
    public Collection<String> getHistorianNames() {
        return getTagHistoryProviders();
    }

    /**
     * The running Internal historians, for the Edge statistics route.
     */
    public List<InternalHistorian> getInternalHistorians() {
        return historianCollection.getHistorians().stream()
            .filter(InternalHistorian.class::isInstance)
            .map(InternalHistorian.class::cast)
            .toList();
    }

    public List<String> getTagHistoryProviders() {
        return historianCollection.getHistorians().stream().map(Historian::getName).toList();
    }

    /**
     * Delegates to LegacyStorageRouter, which throws RoutedStorageException when storage is
     * unlicensed or no engine or store-and-forward key fits the name.
     */
    public void storeLegacyHistoryData(String historianName, List<TagHistoryData> tagHistoryData) throws Exception {
        legacyStorageRouter.route(historianName, tagHistoryData);
    }

    /**
     * Moves the old internal historian directory into the module's transient directory,
     * unless the new directory already exists.
     */
    private void maybeMoveInternalHistorianFiles() {
        // Old location: 'tag-historian' in the gateway's local directory; new location: a folder
        // named after the internal historian type id, lower-cased with the ROOT locale, inside the
        // module's transient directory.
        java.nio.file.Path pre83Dir = context.getSystemManager().getLocalDir().toPath().resolve("tag-historian");

        java.nio.file.Path newSqliteDir = context.getSystemManager()
            .getModuleTransientDir("com.garvozo.historian")
            .resolve(InternalHistorianExtensionPoint.INSTANCE.typeId().toLowerCase(Locale.ROOT));

        // An IOException is only logged as a warning, so a failed move does not stop startup.
        try {
            if (Files.exists(pre83Dir)) {
                handleExistingOldDirectory(pre83Dir, newSqliteDir);
            }
        } catch (IOException e) {
            CORE_LOGGER.warnf("Failed to manage internal historian directories. Old: '%s', New: '%s'",
                pre83Dir, newSqliteDir, e);
        }
    }

    /**
     * Does nothing when the new directory already exists, so data there is never overwritten, and
     * leaves an old path that is not a directory alone; the parent is created first because the
     * move needs an existing target parent.
     */
    private void handleExistingOldDirectory(java.nio.file.Path oldDir, java.nio.file.Path newDir) throws IOException {
        if (Files.exists(newDir)) {
            CORE_LOGGER.debugf("Both old ('%s') and new ('%s') internal historian directories exist. No action taken.", oldDir, newDir);
        } else if (Files.isDirectory(oldDir)) {
            Files.createDirectories(newDir.getParent());
            // ATOMIC_MOVE makes the move all-or-nothing; Files.move throws instead of copying when
            // the file system cannot move atomically, and that exception reaches the warning in
            // maybeMoveInternalHistorianFiles.
            Files.move(oldDir, newDir, StandardCopyOption.ATOMIC_MOVE);
            CORE_LOGGER.debugf("Moved internal historian directory from '%s' to '%s'", oldDir, newDir);
        }
    }

    /**
     * QualifiedPaths pass through, TagPaths go through the historical tag path conversion, and
     * null or any other Path type becomes an empty QualifiedPath.
     */
    private static QualifiedPath toQualifiedPath(@Nullable Path p) {
        if (p instanceof QualifiedPath qualifiedPath) {
            return qualifiedPath;
        } else if (p instanceof TagPath tagPath) {
            return QualifiedPathUtils.fromHistoricalTagPathNew(tagPath);
        }
        return new QualifiedPath();
    }

    /**
     * A provider that is itself a query interface is used directly and a gateway tag provider is
     * asked for its own; anything else, including null, gives empty.
     */
    private static Optional<TagHistoryQueryInterface> getHistoryQueryInterfaceFor(TagProvider provider) {
        if (provider instanceof TagHistoryQueryInterface hqi) {
            return Optional.of(hqi);
        } else if (provider instanceof GatewayTagProvider gtp) {
            return gtp.getHistoryQueryInterface();
        }
        return Optional.empty();
    }

    /**
     * Only the error-level message mentions the query type.
     */
    private static void logProviderNotFound(HistoryProviderDesc provider, String queryId, String queryType) {
        if ("histprov".equalsIgnoreCase(provider.type())) {
            // this method is only called if we couldn't initially find 'provider' as a histprov or prov
            // so this is still a failure case, just only debug-level since the operation hasn't outright failed
            QUERY_LOGGER.debugf("(id=%s) History provider '%s' could not be found.", queryId, provider.name());
        } else {
            QUERY_LOGGER.errorf("(id=%s) Error querying history %s. History provider '%s' could not be found, or does not support history querying.",
                queryId, queryType, provider.name());
        }
    }

    /**
     * Chooses the writer by return format: Tall gets TallHistoryWriter, Calculations gets
     * CalculationHistoryWriter, every other format the base HistoryWriter.
     */
    private static HistoryWriter createHistoryWriter(
        TagHistoryQueryParams query, StreamingDatasetWriter writer, String queryId) {

        HistoryWriter historyWriter;

        switch (query.getReturnFormat()) {
            case Tall -> historyWriter = new TallHistoryWriter(queryId, writer, query);
            case Calculations -> {
                // Sets flag 128 on the caller's query flags before the writer is constructed, so
                // the writer and anything reading those flags later see it set.
                query.getQueryFlags().setFlag(128, true);
                historyWriter = new CalculationHistoryWriter(queryId, writer, query);
            }
            default -> historyWriter = new HistoryWriter(queryId, writer, query);
        }

        return historyWriter;
    }

    /**
     * The shared columnNames set spans every path, so names stay unique across the whole result.
     * Example: two paths whose base name is 'Temp' produce columns 'Temp' and 'Temp1'.
     */
    private static List<ColumnQueryDefinition> createColumnDefinitions(TagHistoryQueryParams query) {
        Set<String> columnNames = new HashSet<>();

        return IntStream.range(0, query.getPaths().size())
                .mapToObj(i -> createColumnDefinition(query, i, columnNames))
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * One path yields several columns when the Calculations format lists several aggregates, one
     * column per aggregate.
     */
    private static List<ColumnQueryDefinition> createColumnDefinition(TagHistoryQueryParams query, int index, Set<String> columnNames) {
        QualifiedPath path = toQualifiedPath(query.getPaths().get(index));
        String baseName = determineBaseName(query, index, path);
        List<Aggregate> aggregations = determineAggregations(query, index);

        return aggregations.stream()
                .map(agg -> createColumnDefinition(path, agg, query.getReturnFormat(), baseName, columnNames))
                .toList();
    }

    /**
     * Uses the alias at the same index when one exists, else the path's 'tag' component, else its
     * last component. Example: aliases ['A'] with two paths gives 'A' for the first path and a
     * tag-derived name for the second.
     */
    private static String determineBaseName(TagHistoryQueryParams query, int index, QualifiedPath path) {
        return Optional.ofNullable(query.getAliases())
                .filter(aliases -> aliases.size() > index)
                .map(aliases -> aliases.get(index))
                .orElseGet(() -> Optional.ofNullable(path.getPathComponent("tag"))
                        .orElse(path.getLastPathComponent()));
    }

    /**
     * In Calculations format every path gets all column aggregation modes, or the query-level mode
     * when none are given; in other formats each path takes the mode at its own index, else the
     * query-level mode. Example: 3 paths with 2 column modes in another format gives the third
     * path the query-level mode.
     */
    private static List<Aggregate> determineAggregations(TagHistoryQueryParams query, int index) {
        if (query.getReturnFormat() == ReturnFormat.Calculations) {
            return Optional.ofNullable(query.getColumnAggregationModes())
                    .filter(modes -> !modes.isEmpty())
                    .orElse(Collections.singletonList(query.getAggregationMode()));
        }
        return Collections.singletonList(
            Optional.ofNullable(query.getColumnAggregationModes())
                .filter(modes -> modes.size() > index)
                .map(modes -> modes.get(index))
                .orElse(query.getAggregationMode())
        );
    }

    /**
     * In Calculations format the lower-cased aggregate name is appended, e.g. base 'Temp' with an
     * aggregate named 'Average' becomes 'Temp_average', and a null aggregate becomes 'Temp_err'.
     * Every column uses FillMode.DERIVED and a name made unique against columnNames.
     */
    private static ColumnQueryDefinition createColumnDefinition(
            QualifiedPath path, @Nullable Aggregate aggregation, ReturnFormat returnFormat, String baseName, Set<String> columnNames) {

        String columnName = baseName;
        if (returnFormat == ReturnFormat.Calculations) {
            String aggregationName = Optional.ofNullable(aggregation)
                .map(Aggregate::getName)
                .map(String::toLowerCase)
                .orElse("err");
            columnName = columnName + "_" + aggregationName;
        }

        return new ColumnQueryDefinition(
            path,
            aggregation,
            FillMode.DERIVED,
            getUniqueName(columnName, columnNames)
        );
    }

    /**
     * Appends 1, 2, ... until the name is unused, then records it in the set. Example: with 'T'
     * and 'T1' taken, 'T' becomes 'T2'. Because the set is mutated, the first caller keeps the
     * bare name.
     */
    private static String getUniqueName(String baseName, Set<String> existingNames) {
        String uniqueName = baseName;
        int suffix = 1;

        while (existingNames.contains(uniqueName)) {
            uniqueName = baseName + (suffix++);
        }

        existingNames.add(uniqueName);
        return uniqueName;
    }

    /**
     * Holds the name and type of a tag provider used for history querying.
     */
    private record HistoryProviderDesc(String name, String type) {
        /**
         * Printed as {type/name}, e.g. {histprov/Core}, in log lines and aggregator key lists.
         */
        @Override
        public @NotNull String toString() {
            return String.format("{%s/%s}", type, name);
        }

        /**
         * Case-insensitive on both fields, so groupingBy and OperationAggregator put 'Core' and
         * 'core' into the same group.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof HistoryProviderDesc that)) return false;
            return StringUtils.equalsIgnoreCase(name, that.name) &&
                StringUtils.equalsIgnoreCase(type, that.type);
        }

        /**
         * Lower-cases both fields to stay consistent with equals; it needs name and type to be
         * non-null, since toLowerCase is called on them directly.
         */
        @Override
        public int hashCode() {
            return Objects.hash(name.toLowerCase(), type.toLowerCase());
        }
    }

    /**
     * Handles the path normalization logic for historical data paths.
     * Converts various path formats into a standardized historical path format.
     *
     * <p>
     * <h4>Details</h4>
     * Effectively a path is either:
     * <ul>
     *     <li>'Historical' - has a histprov component</li>
     *     <li>'Source' - has a provider component</li>
     * </ul>
     * </p>
     *
     * <p><h4>Transformations</h4>
     * This will alter paths in the following ways:
     * <ul>
     *     <li>If already historical, rebuilds it from its components.</li>
     *     <li>Converts a provider-only path into a qualified historical path.</li>
     *     <li>Handles legacy path formats (i.e. 'driver paths').</li>
     * </ul>
     * </p>
     */
    private class PathNormalizer {
        /**
         * Sub-logger of the core logger; most normalization steps log only at trace level.
         */
        private static final LoggerEx LOGGER = CORE_LOGGER.createSubLogger(PathNormalizer.class);
        /**
         * A path with none of these components, for example one holding only 'histprov' and 'sys',
         * is passed through unchanged by normalizeHistoricalPath.
         */
        private static final Set<String> ELIGIBLE_PATH_PARTS = Set.of("prov", "drv", "tag");

        /**
         * Record containing extracted path components.
         * This simplifies branching logic by placing the values into a common spot.
         */
        private record PathComponents(
            @Nullable String historyProvider, // histprov component
            @Nullable String provider, // prov component (driver or provider)
            String systemName,
            @Nullable String driver, // drv component, used for legacy paths (not to be confused with prov or histprov)
            @Nullable String tag
        ) {
        }

        /**
         * Normalizes a given path to ensure it is consistent, historical.
         *
         * @param path        the path to normalize. if {@code null}, returns an empty {@link Optional}.
         * @param fullHistory if {@code true}, ensures the returned path includes the history provider.
         *                    if {@code false}, provider-based paths are returned as-is if eligible for history.
         * @return a normalized historical {@link QualifiedPath}, or empty if the path could not be normalized.
         */
        private Optional<QualifiedPath> normalizeHistoricalPath(@Nullable QualifiedPath path, boolean fullHistory) {
            // Null is the only input that yields empty before any component is read.
            if (path == null) {
                LOGGER.tracef("Path is null. Cannot normalize.");
                return Optional.empty();
            }

            LOGGER.tracef("Normalizing path: %s", path);

            // Returned as is rather than empty, so callers treat such paths as already normalized.
            if (!path.hasAnyPathComponent(ELIGIBLE_PATH_PARTS)) {
                LOGGER.tracef("Path '%s' does not contain any of the eligible path parts. Cannot normalize.", path);
                return Optional.of(path);
            }

            PathComponents components = extractPathComponents(path);

            LOGGER.tracef("Extracted path components: %s", components);

            // A 'histprov' component takes precedence; the provider branch runs only without it,
            // and with neither, as with a 'drv' that leaves no provider name, the result is empty.
            if (components.historyProvider() != null) {
                return handleHistoryPath(path, components, fullHistory);
            }
            if (components.provider() != null) {
                return handleProviderPath(path, components, fullHistory);
            }

            LOGGER.tracef("Path '%s' does not contain a history provider or provider. Cannot normalize.", path);

            return Optional.empty();
        }

        /**
         * The system name is always filled, falling back to this gateway's name; the other fields
         * are null when their component is missing.
         */
        private PathComponents extractPathComponents(QualifiedPath path) {
            return new PathComponents(
                path.getPathComponent("histprov"),
                extractProviderName(path),
                extractSystemName(path),
                path.getPathComponent("drv"),
                path.getPathComponent("tag"));
        }

        /**
         * 'prov' wins; otherwise a 'drv' value of the form 'sys:prov' yields the part after the
         * colon and a bare value yields itself. Example: 'gw1:default' gives 'default', 'gw1'
         * gives 'gw1'.
         */
        private String extractProviderName(QualifiedPath path) {
            if (path.hasPathComponent("prov")) {
                return path.getPathComponent("prov");
            }
            if (path.hasPathComponent("drv")) {
                // may be a legacy path like "driver:tagprov" or just "driver"
                String[] parts = StringUtils.defaultString(path.getPathComponent("drv")).split(":");
                return parts.length > 1 ? parts[1] : parts[0];
            }
            return null;
        }

        private String extractSystemName(QualifiedPath path) {
            // Order: an explicit non-blank 'sys', then the part of 'drv' before a colon, then this
            // gateway's own system name. Example: no 'sys' and drv 'gw1:default' gives 'gw1'.
            String defaultSystemName = context.getSystemPropertiesManager().getSystemName();

            String systemName = path.getPathComponent("sys");
            if (StringUtils.isNotBlank(systemName)) {
                return systemName; // always prefer this if set
            }

            String driver = path.getPathComponent("drv");
            if (StringUtils.isNotBlank(driver)) {
                // may be a legacy path like "driver:tagprov" or just "driver"
                return extractSystemNameFromDriver(driver, defaultSystemName);
            }

            return defaultSystemName;
        }

        /**
         * @param driver the driver, may be "sys:prov" or just "sys".
         * @param defaultSystemName fallback if the conditions are weird.
         */
        private String extractSystemNameFromDriver(String driver, String defaultSystemName) {
            // Examples: ':default' falls back to the default name, 'gw1:default' and 'gw1' both
            // give 'gw1'.
            int colonIndex = driver.indexOf(':');
            // weird case, starts with a colon, still treat as local
            if (colonIndex == 0) {
                return defaultSystemName;
            }
            String extractedSystemName = colonIndex > 0 ? driver.substring(0, colonIndex) : driver;
            return StringUtils.defaultIfEmpty(extractedSystemName, defaultSystemName);
        }

        /**
         * Handles normalization for paths that already have a history provider.
         */
        private Optional<QualifiedPath> handleHistoryPath(QualifiedPath path, PathComponents components, boolean fullHistory) {
            // A 'histprov' value that names no known historian but names a tag provider, or comes
            // with a 'prov' component, is rebuilt as a provider path; any other history path is
            // rebuilt canonically from its components.
            LOGGER.tracef("Handling history path: %s with components %s", path, components);

            if (isProviderRelatedPath(components)) {
                LOGGER.debug("Provider related path detected, transforming path");
                return transformAndHandleProviderPath(path, components, fullHistory);
            }

            // Rebuilding keeps only the components held in PathComponents and sets them in a fixed
            // order.
            QualifiedPath historianPath = buildHistorianPath(components);
            LOGGER.tracef("Build historian path: %s", historianPath);

            return Optional.of(historianPath);
        }

        /**
         * Moves the 'histprov' value into the provider slot, keeps system and tag, and drops 'drv'
         * and any old 'prov'. Components are then extracted again and resolved as a provider path.
         * Example: histprov 'default' naming a tag provider rather than a historian becomes a
         * sys/prov path with provider 'default'.
         */
        private Optional<QualifiedPath> transformAndHandleProviderPath(QualifiedPath path, PathComponents components, boolean fullHistory) {
            QualifiedPath transformPath = QualifiedPath.newBuilder()
                .setSystem(components.systemName())
                .setProvider(components.historyProvider())
                .setTag(components.tag())
                .build();

            PathComponents updatedComponents = extractPathComponents(transformPath);

            LOGGER.tracef("Transformed path from %s to %s", path, transformPath);
            return handleProviderPath(transformPath, updatedComponents, fullHistory);
        }

        private static QualifiedPath buildHistorianPath(PathComponents components) {
            return buildHistorianPath(
                components.historyProvider(), components.systemName(), components.provider(), components.driver(), components.tag());
        }

        /**
         * With a driver, system and provider are packed into one 'drv' value such as 'gw1:default'
         * (or just 'gw1' without a provider); without a driver they become separate 'sys' and
         * 'prov' components. 'histprov' and 'tag' are added only when non-null.
         */
        private static QualifiedPath buildHistorianPath(
            @Nullable String historian, @Nullable String system, @Nullable String provider,
            @Nullable String driver, @Nullable String tag) {

            LOGGER.tracef("Building historian path: historian='%s', system='%s', provider='%s', driver='%s', tag='%s'",
                historian, system, provider, driver, tag);

            QualifiedPath.Builder builder = QualifiedPath.newBuilder();

            if (historian != null) {
                builder.set("histprov", historian);
            }
            if (driver != null) {
                // has a legacy driver
                String driverPart = provider == null ? system : system + ":" + provider;
                builder.set("drv", driverPart);
            } else {
                // system/provider tag
                builder.set("sys", system);
                if (provider != null) {
                    builder.set("prov", provider);
                }
            }

            if (tag != null) {
                builder.set("tag", tag);
            }

            QualifiedPath path = builder.build();
            LOGGER.tracef("Built historian path: %s", path);
            return path;
        }

        /**
         * Handles normalization for provider-only paths.
         * Resolves the tag provider and builds a historical path from it.
         */
        private Optional<QualifiedPath> handleProviderPath(QualifiedPath path, PathComponents components, boolean fullHistory) {
            // Looks the tag provider up by 'prov' first and by the 'histprov' value as a fallback,
            // covering components where only the history provider value names a tag provider.
            LOGGER.tracef("Handling provider path: %s", path);
            TagProvider provider = Optional.ofNullable(getTagProvider(components.provider()))
                .orElseGet(() -> getTagProvider(components.historyProvider()));

            if (provider == null) {
                LOGGER.tracef("Provider '%s' not found", components.provider());
                return Optional.empty();
            }

            // With fullHistory false, a provider that can answer history queries itself keeps its
            // provider-based path; otherwise the tag's configured history provider is read to
            // build a full historical path.
            if (!fullHistory && getHistoryQueryInterfaceFor(provider).isPresent()) {
                return Optional.of(buildHistorianPath(components));
            }

            return buildHistorianPathFromTag(path, components, provider.getName());
        }

        /**
         * True when the 'histprov' value names no known historian and either names a tag provider
         * or comes with a 'prov' component.
         */
        private boolean isProviderRelatedPath(PathComponents components) {
            return (getHistorian(components.historyProvider()).isEmpty() || components.historyProvider == null)
                && (getTagProvider(components.historyProvider()) != null || components.provider() != null);
        }

        /**
         * Parses the tag under the provider's name, reads its HistoryProvider property and keeps
         * it only when it is non-blank and names an existing historian. The built path keeps the
         * system name and driver and uses the tag path's source as provider and its partial string
         * as tag.
         */
        private Optional<QualifiedPath> buildHistorianPathFromTag(
            QualifiedPath path, PathComponents components, String providerName) {

            TagPath tagPath = TagPathParser.parseSafe(providerName, components.tag());
            if (tagPath == null) {
                LOGGER.errorf("Unable to convert '%s' to new tag source", path);
                return Optional.empty();
            }

            return readHistoryProviderFromTag(tagPath)
                .filter(historyProvider ->
                    !StringUtils.isBlank(historyProvider) && getHistorian(historyProvider).isPresent())
                .map(historyProvider ->
                    buildHistorianPath(historyProvider,
                        components.systemName(), tagPath.getSource(),
                        components.driver(), tagPath.toStringPartial()))
                .or(() -> {
                    LOGGER.tracef("Failed to retrieve history provider for tag '%s'", tagPath);
                    return Optional.empty();
                });
        }

        /**
         * Blocking read of the tag's HistoryProvider property in the system security context,
         * waiting at most 30 seconds. A timeout, a non-String value or any other failure is logged
         * and yields empty, as does an empty result or a null value.
         */
        private Optional<String> readHistoryProviderFromTag(TagPath tagPath) {
            LOGGER.tracef("Reading history provider from tag: %s", tagPath);

            try {
                PropertyAlteredTagPath path = new PropertyAlteredTagPath(tagPath, WellKnownTagProps.HistoryProvider);
                var future = context.getTagManager().readAsync(Collections.singletonList(path), SecurityContext.systemContext());

                List<QualifiedValue> results = future.get(30, TimeUnit.SECONDS);
                return Optional.ofNullable(results.isEmpty() ? null : (String) results.get(0).getValue());
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                CORE_LOGGER.error("Interrupted while retrieving history provider setting from tag", ie);
            } catch (Exception e) {
                CORE_LOGGER.error("Error when retrieving history provider setting from tag", e);
            }

            return Optional.empty();
        }
    }

    /**
     * Decorator that checks the license on every store call; when storage is not allowed it
     * returns an already completed failure result holding all the given points, instead of
     * throwing. Creating data collectors is passed through without a license check.
     */
    @SuppressWarnings("unchecked")
    private static class LicensedStorageEngine implements StorageEngine {
        private static final String INVALID_LICENSE_MESSAGE = "License does not support storage.";
        private final StorageEngine delegate;
        private final HistorianLicense license;
        private final LoggerEx loggerEx;

        private LicensedStorageEngine(String historianName, StorageEngine delegate, HistorianLicense license) {
            this.delegate = delegate;
            this.license = license;
            // The logger carries the historian name in its MDC context.
            this.loggerEx = LoggerEx.newBuilder().mdcContext("historian-name", historianName).build(LicensedQueryEngine.class);
        }

        @Override
        public DataCollector getOrCreateDataCollector(CollectorId collectorId) {
            return delegate.getOrCreateDataCollector(collectorId);
        }

        @Override
        public CompletionStage<StorageResult<AtomicPoint<?>>> storeAtomic(List<AtomicPoint<?>> atomicPoints) {
            loggerEx.debugf("Storing atomic data: points=%s", atomicPoints.size());
            if (canStore()) {
                return delegate.storeAtomic(atomicPoints);
            }

            return CompletableFuture.completedFuture(StorageResult.failure(LICENSE_NOT_ALLOWED, atomicPoints));
        }

        @Override
        public <C extends ComplexPoint<?>> CompletionStage<StorageResult<C>> storeComplex(List<C> complexPoints) {
            loggerEx.debugf("Storing complex data: points=%s", complexPoints.size());
            if (canStore()) {
                return delegate.storeComplex(complexPoints);
            }

            return CompletableFuture.completedFuture(StorageResult.failure(LICENSE_NOT_ALLOWED, complexPoints));
        }

        @Override
        public <C extends ChangePoint<?>> CompletionStage<StorageResult<C>> applyChanges(List<C> changePoints) {
            loggerEx.debugf("Applying changes: points=%s", changePoints.size());
            if (canStore()) {
                return delegate.applyChanges(changePoints);
            }

            return CompletableFuture.completedFuture(StorageResult.failure(LICENSE_NOT_ALLOWED, changePoints));
        }

        /**
         * A refusal is logged at most once per minute through the rate limiter, given WARN and
         * DEBUG levels, before returning false.
         */
        private boolean canStore() {
            if (!license.canStore()) {
                LogUtil.logOncePerMinute(loggerEx, Level.WARN, Level.DEBUG, INVALID_LICENSE_MESSAGE);
                return false;
            }

            return true;
        }

        /**
         * Lets LegacyStorageRouter unwrap the engine so its instanceof checks see the real engine.
         */
        private StorageEngine getDelegateEngine() {
            return delegate;
        }
    }

    /**
     * When querying is not licensed, browse and query return without calling the publisher or
     * processor, so callers simply receive no data; native aggregates are reported regardless of
     * the license.
     */
    private static class LicensedQueryEngine implements QueryEngine {
        private static final String INVALID_LICENSE_MESSAGE = "License does not support querying.";
        private final QueryEngine delegate;
        private final HistorianLicense license;
        private final LoggerEx loggerEx;

        private LicensedQueryEngine(String historianName, QueryEngine delegate, HistorianLicense license) {
            this.delegate = delegate;
            this.license = license;
            // The logger carries the historian name in its MDC context.
            this.loggerEx = LoggerEx.newBuilder().mdcContext("historian-name", historianName).build(LicensedQueryEngine.class);
        }

        @Override
        public void browse(QualifiedPath root, BrowseFilter filter, BrowsePublisher publisher) {
            loggerEx.debugf("Browsing: root=%s, filter=%s", root, filter);
            if (canQuery()) {
                delegate.browse(root, filter, publisher);
            }
        }

        @Override
        public void query(RawQueryOptions options, RawPointProcessor processor) {
            loggerEx.debugf("Querying raw data: options=%s", options);
            if (canQuery()) {
                delegate.query(options, processor);
            }
        }

        @Override
        public void query(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
            loggerEx.debugf("Querying aggregated data: options=%s", options);
            if (canQuery()) {
                delegate.query(options, processor);
            }
        }

        @Override
        public <P extends ComplexPoint<?>, K extends ComplexQueryKey<?>> void query(ComplexQueryOptions<K> options, ComplexPointProcessor<P, K> processor) {
            loggerEx.debugf("Querying complex data: options=%s", options);
            if (canQuery()) {
                delegate.query(options, processor);
            }
        }

        @Override
        public Collection<? extends AggregationType> getNativeAggregates() {
            return delegate.getNativeAggregates();
        }

        /**
         * Same rate-limited refusal logging as LicensedStorageEngine.canStore.
         */
        private boolean canQuery() {
            if (!license.canQuery()) {
                LogUtil.logOncePerMinute(loggerEx, Level.WARN, Level.DEBUG, INVALID_LICENSE_MESSAGE);
                return false;
            }

            return true;
        }
    }

    /**
     * Thrown by LegacyStorageRouter for license and routing failures, carrying only a message.
     */
    private static class RoutedStorageException extends Exception {
        public RoutedStorageException(String message) {super(message);}
    }

    /**
     * Routes legacy TagHistoryData to a historian: straight through a TagHistoryDataSinkBridge
     * when the historian has a plain storage engine, otherwise to the store-and-forward manager
     * under a bridge's data sink storage key.
     */
    private static class LegacyStorageRouter {
        private final GatewayContext gatewayContext;
        private final HistorianManagerImpl historianManager;
        private final LoggerEx logger;

        private LegacyStorageRouter(HistorianManagerImpl historianManager) {
            this.historianManager = historianManager;
            // The manager's context is copied when the router is created, so it must already be
            // set by then.
            this.gatewayContext = historianManager.context;
            this.logger = STORAGE_LOGGER.createSubLogger("router");
        }

        /**
         * Empty data returns before the license check, so an unlicensed caller storing nothing
         * gets no exception; after that come the license check and engine validation.
         */
        public void route(String historianName, List<TagHistoryData> historyData) throws Exception {
            if (historyData.isEmpty()) {
                logger.tracef("No data to store for historian '%s'", historianName);
                return;
            }

            if (!historianManager.isLicensedForStorage()) {
                logger.tracef("Historian '%s' is not licensed", historianName);
                throw new RoutedStorageException(LICENSE_NOT_ALLOWED.getDiagnosticMessage());
            }

            var validationResult = validateStorageEngine(historianName);
            if (validationResult.isErrored()) {
                String message = "No compatible storage engine or data sink found for historian: " + historianName;
                logger.tracef(message);
                throw new RoutedStorageException(message);
            }

            if (validationResult.hasDirectStorage()) {
                StorageEngine storageEngine = validationResult.storageEngine()
                    .orElseThrow(() -> new RoutedStorageException(
                        "No storage engine available for historian: " + historianName));

                // The bridge is fetched or created for this context, engine and
                // StorageKey.repeated(historianName), then given the data.
                TagHistoryDataSinkBridge.getOrCreate(gatewayContext, storageEngine, StorageKey.repeated(historianName))
                    .storeData(historyData);
            } else {
                StorageKey storageKey = validationResult.sfStorageKey()
                    .orElseThrow(() -> new RoutedStorageException(
                        "No sf engine available for historian: " + historianName));

                gatewayContext.getStoreAndForwardManager().storeData(storageKey, historyData);
            }
        }

        /**
         * Unwraps the license wrapper so the bridge check sees the real engine. Without an engine,
         * store-and-forward is considered only when an engine supporting the tag-history flavor
         * matches the name, and then only a bridge historian whose data sink key has that engine
         * id is accepted; both comparisons ignore case. Otherwise the result is failed.
         */
        private ValidationResult validateStorageEngine(String historianName) {
            Optional<StorageEngine> optionalStorageEngine = historianManager.getStorageEngine(historianName)
                .map(engine -> engine instanceof LicensedStorageEngine lse ? lse.getDelegateEngine() : engine);
            if (optionalStorageEngine.isEmpty()) {
                boolean useSf = gatewayContext.getStoreAndForwardManager()
                    .getSupportedEngines(WellDefinedSystemFlavors.TAG_HISTORY)
                    .stream()
                    .anyMatch(name -> name.equalsIgnoreCase(historianName));
                logger.tracef("Historian '%s' does not have a storage engine. Store & Forward %s be used.", historianName, useSf ? "will" : "will not");

                if (useSf) {
                    // look for a legacy bridge whose data sink engine matches the requested name
                    for (Historian<?> historian : historianManager.historianCollection.getHistorians()) {
                        StorageEngine storageEngine = historian.getStorageEngine().orElse(null);
                        if (storageEngine instanceof TagHistoryStorageEngineBridge legacyBridge &&
                            legacyBridge.getDataSinkStorageKey().engineId().equalsIgnoreCase(historianName)) {
                            return ValidationResult.storeAndForward(legacyBridge.getDataSinkStorageKey());
                        }
                    }
                }

                return ValidationResult.failed();
            }

            StorageEngine storageEngine = optionalStorageEngine.get();
            // A bridge engine is never written to directly; its data goes through
            // store-and-forward under the bridge's data sink key.
            if (storageEngine instanceof TagHistoryStorageEngineBridge legacyBridge) {
                logger.tracef("Historian '%s' is a legacy bridge historian. Store & Forward will be used.", historianName);
                return ValidationResult.storeAndForward(legacyBridge.getDataSinkStorageKey());
            }

            logger.tracef("Historian '%s' has a storage engine. Direct storage will be used.", historianName);
            return ValidationResult.directStorage(storageEngine);
        }

        /**
         * Each factory fills at most one of the two Optionals; both empty means failed, and route
         * checks direct storage before the store-and-forward key.
         */
        private record ValidationResult(Optional<StorageEngine> storageEngine, Optional<StorageKey> sfStorageKey) {
            static ValidationResult directStorage(StorageEngine storageEngine) {
                return new ValidationResult(Optional.of(storageEngine), Optional.empty());
            }

            static ValidationResult storeAndForward(String sfEngineId) {
                return storeAndForward(StorageKey.repeated(sfEngineId));
            }

            static ValidationResult storeAndForward(StorageKey sfStorageKey) {
                return new ValidationResult(Optional.empty(), Optional.of(sfStorageKey));
            }

            static ValidationResult failed() {
                return new ValidationResult(Optional.empty(), Optional.empty());
            }

            boolean isErrored() {
                return storageEngine.isEmpty() && sfStorageKey.isEmpty();
            }

            boolean hasDirectStorage() {
                return storageEngine.isPresent();
            }
        }
    }
}
