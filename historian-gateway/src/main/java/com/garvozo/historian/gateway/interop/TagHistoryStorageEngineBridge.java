/*
 * Bridges Historian storage calls into the tag history store-and-forward pipeline. Points arrive
 * either through the storage engine overrides or as collection snapshots handed to process by a
 * data collector. Each point category is filtered, packed into store-and-forward persistent data
 * objects and stored under one data sink key. A per-instance registry of tag types is filled by
 * metadata points and rekeyed by source changes, and it supplies the data type and interpolation
 * mode used when atomic values are packed. Instances are cached per lowercased historian name
 * through synchronized static factory methods.
 */
package com.garvozo.historian.gateway.interop;

import com.codahale.metrics.Timer;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.gateway.api.paths.StandardHistorianPathAdapter;
import com.garvozo.historian.gateway.api.storage.AbstractStorageEngine;
import com.garvozo.historian.gateway.api.storage.realtime.CollectedPoints;
import com.garvozo.historian.gateway.api.storage.realtime.CollectionContext;
import com.garvozo.historian.gateway.api.storage.realtime.CollectionSnapshot;
import com.garvozo.historian.gateway.api.storage.realtime.CollectorId;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollectorFactory;
import com.garvozo.historian.gateway.api.storage.realtime.SnapshotProcessor;
import com.garvozo.historian.gateway.api.storage.realtime.ValueOrigin;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.MetadataPersistentData;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * An store-and-forward-defined {@link StorageEngine}, backed by tag history.
 * This storage engine exists to act as an intermediary between the Historian Service APIs and existing tag history
 * storage providers; the historical data written by this engine is sent normally to tag history via store-and-forward.
 *
 * <p>Formal storage of data to tag history is not tied to this engine, since it simply writes the data to a tag history
 * queue through the existing SAF mechanisms.</p>
 */
public class TagHistoryStorageEngineBridge extends AbstractStorageEngine implements SnapshotProcessor {
    /**
     * The registered instances of this storage engine.
     * Lock instances before modifying or adding TagHistoryStorageEngineBridge instances from this.
     */
    private static final Map<String, TagHistoryStorageEngineBridge> INSTANCES = new HashMap<>();

    /**
     * Registry keyed by the raw source path, holding the type class and interpolation mode used to
     * pack atomic values. processMetadata writes it, updateRegisteredTagSource moves or drops
     * entries, and toHistoricalValue reads it. It is a concurrent map, so these accesses can
     * interleave.
     */
    private final Map<QualifiedPath, RegisteredTag> registeredTags = new ConcurrentHashMap<>();

    /**
     * The SAF storage key of the data sink associated with this intermediary.
     */
    private final StorageKey dataSinkStorageKey;

    /**
     * Private, so instances only come from getOrCreate and there is one per case-insensitive
     * historian name; the logger carries the historian name as MDC context.
     */
    private TagHistoryStorageEngineBridge(GatewayContext gatewayContext, StorageKey storageKey, String historianName) {
        super(gatewayContext,
            historianName,
            LoggerEx.newBuilder()
                .mdcContext("name", historianName)
                .build("historian.storage", TagHistoryStorageEngineBridge.class.getSimpleName()));
        dataSinkStorageKey = storageKey;
    }

    /**
     * Get the registered bridge storage engine configured with the given historian name, or create one if one cannot
     * be found.
     *
     * @param context the gateway context.
     * @param historianName the historian/tag history provider name.
     * @param dataSinkProfileName the name of the SAF data sink.  May be null, in which case the name used for the
     *                            historian is used instead.  <em>Generally speaking, this should always be null.</em>
     * @return the storage engine bridge.
     */
    public static synchronized TagHistoryStorageEngineBridge getOrCreate(GatewayContext context,
                                                                         String historianName,
                                                                         @Nullable String dataSinkProfileName) {
        // With no profile name, the key is built from the historian name alone; otherwise it
        // combines the profile name and the historian name.
        StorageKey storageKey = dataSinkProfileName == null
            ? StorageKey.repeated(historianName)
            : StorageKey.of(dataSinkProfileName, historianName);
        // Lowercasing with Locale.ROOT makes "Main" and "main" share one instance. Because of
        // computeIfAbsent, the first caller's key and name casing stick, and a different
        // dataSinkProfileName passed later for an existing name is ignored.
        return INSTANCES.computeIfAbsent(historianName.toLowerCase(Locale.ROOT),
            h -> new TagHistoryStorageEngineBridge(context, storageKey, historianName));
    }

    /**
     * Get the registered bridge storage engine configured with the given historian name, or create one if one cannot
     * be found.
     *
     * @see #getOrCreate(GatewayContext, String, String)
     */
    public static synchronized TagHistoryStorageEngineBridge getOrCreate(GatewayContext context,
                                                                         String historianName) {
        // Passing null means the storage key is built from the historian name alone.
        return getOrCreate(context, historianName, null);
    }

    /**
     * Remove this engine from the cache of instances, if it is being kept.
     */
    public static synchronized void removeInstance(String historianName) {
        // Uses the same lowercasing as getOrCreate, so removal matches whatever casing created the
        // entry; only the map entry is dropped.
        INSTANCES.remove(historianName.toLowerCase(Locale.ROOT));
    }

    @Override
    public DataCollector getOrCreateDataCollector(CollectorId collectorId) {
        // This object is passed both as the owning engine and as the snapshot processor, so
        // snapshots gathered by the collector come back through process.
        return DataCollectorFactory.getInstance().getOrCreateCollector(this, collectorId, this);
    }

    @Override
    public CompletionStage<Void> process(CollectionSnapshot snapshot) {
        // Runnable::run executes processAllPoints on the calling thread before the stage is
        // returned. A CompletionException thrown there completes the stage exceptionally instead
        // of propagating to the caller.
        return CompletableFuture.runAsync(() -> processAllPoints(snapshot), Runnable::run);
    }

    public StorageKey getDataSinkStorageKey() {
        return dataSinkStorageKey;
    }

    //region Data Case processing
    private void processAllPoints(CollectionSnapshot snapshot) {
        // Complex points feed both the metadata and the annotation steps, and change points feed
        // both change steps. Each step counts points of the other kind as failed, but only errors
        // are acted on below.
        CollectedPoints points = snapshot.collectedPoints();

        // Metadata goes first so that atomic points in the same snapshot are packed with the types
        // it registers. Source changes come after the atomic points, so those points are still
        // resolved against the registrations as they stood before renames. Every step runs; then
        // the first store-and-forward error fails the returned stage.
        List<StorageResult<?>> results = List.of(
            processMetadata(points.getComplexPoints()),
            processAnnotations(points.getComplexPoints()),
            processAtomic(points.getAtomicPoints(), snapshot.collectionContext()),
            processSourceChanges(points.getChangePoints()),
            processAnnotationChanges(points.getChangePoints()));
        // Only results that carry an error are considered; plain or partial failures, such as
        // points of the other kind in a shared list, never fail the stage. Only the first error in
        // step order is rethrown.
        results.stream().flatMap(result -> result.error().stream()).findFirst()
            .ifPresent(error -> { throw new CompletionException(error); });
    }

    /**
     * Processes a single list of a specific type T
     *
     * @param points list of T to process
     * @param isRelevantPoint predicate to filter the list
     * @param containerSupplier supplies a container to hold points of type T (e.g. {@code List<T>})
     * @param addPointToContainer adds T to a container
     * @param prepareForStorage converts the container into a list of PersistentData for SAF storage
     */
    private <T, S> StorageResult<T> processPoints(
        List<T> points,
        Predicate<T> isRelevantPoint,
        Supplier<S> containerSupplier,
        BiConsumer<S, T> addPointToContainer,
        Function<S, List<PersistentData>> prepareForStorage) {

        // An empty input returns none without starting the timer or touching metrics.
        if (points.isEmpty()) {
            return StorageResult.none();
        }

        List<T> targetPoints = new ArrayList<>();
        List<T> failedPoints = new ArrayList<>();
        S storageObject = containerSupplier.get();

        // The timer covers filtering, preparation and the store-and-forward call.
        Timer.Context timer = metrics.operationTimer().time();

        for (T point : points) {
            // Points rejected by the predicate are reported as failed, not silently skipped. For
            // example, with one metadata point and two annotation points, the metadata step yields
            // a partial failure of one target and two failed points.
            if (isRelevantPoint.test(point)) {
                targetPoints.add(point);
                addPointToContainer.accept(storageObject, point);
            } else {
                failedPoints.add(point);
            }
        }

        // The preparer runs even when no point matched. Side effects inside a preparer, such as
        // registry updates, therefore happen before and regardless of storage.
        List<PersistentData> persistentDataList = prepareForStorage.apply(storageObject);

        // store the data to S&F
        Exception storageException = null;
        // Storage is skipped when nothing matched or the preparer produced nothing, and the result
        // is then judged only by the failed list.
        if (!targetPoints.isEmpty() && !persistentDataList.isEmpty()) {
            try {
                // Any exception is captured rather than thrown, so metrics are still recorded and
                // the caller sees it through the result.
                gatewayContext.getStoreAndForwardManager()
                    .storeData(dataSinkStorageKey, persistentDataList);
            } catch (Exception e) {
                storageException = e;
            }
        }

        StorageResult<T> result;
        // A storage exception outranks everything else and reports the target points; in that case
        // the failed points are not part of the result.
        if (storageException != null) {
            result = StorageResult.exception(storageException, targetPoints);
        } else if (failedPoints.isEmpty()) {
            result = StorageResult.success(targetPoints);
        } else if (targetPoints.isEmpty()) {
            result = StorageResult.failure(failedPoints);
        } else {
            result = StorageResult.partialFailure(targetPoints, failedPoints);
        }

        // stop returns the elapsed nanoseconds, which feed metrics together with the result's
        // outcome.
        long elapsedNanos = timer.stop();
        metrics.update(result, elapsedNanos);

        return result;
    }

    /**
     * Carries the tag group name, its rate in milliseconds and the timestamp source into
     * BasicTagGroupHistorySet and PackedHistoricalQualifiedValue.
     */
    record ProcessingContext(
        String scName,
        int scRate,
        TimestampSource tsSrc
    ) {
        static ProcessingContext exempt() {
            // Used when no collection context applies, as with direct doStoreAtomic calls: rate -1
            // and value timestamps.
            return new ProcessingContext("_exempt_", -1, TimestampSource.Value);
        }
    }

    private StorageResult<AtomicPoint<?>> processAtomic(List<AtomicPoint<?>> atomicPoints, CollectionContext collectionContext) {
        // No points means nothing to do, unless the context is a heartbeat, which still has to be
        // recorded.
        if (atomicPoints.isEmpty() && (collectionContext == null || !collectionContext.isHeartbeat())) {
            return StorageResult.none();
        }

        ProcessingContext processingContext = null;
        if (collectionContext.isEmpty()) {
            processingContext = ProcessingContext.exempt();
        } else {
            // A missing collection ID falls back to "_exempt_", and a missing interval falls back
            // to -1 ms.
            String collectionId = collectionContext.collectionId().orElse("_exempt_");
            Duration collectionInterval = collectionContext.collectionInterval().orElseGet(() -> Duration.ofMillis(-1));
            // Only OBSERVED_VALUE selects System timestamps; any other origin, or none, keeps
            // Value.
            TimestampSource timestampSource = collectionContext.valueOrigin()
                .filter(origin -> origin == ValueOrigin.OBSERVED_VALUE)
                .map(origin -> TimestampSource.System)
                .orElse(TimestampSource.Value);

            // toIntExact throws ArithmeticException for intervals above Integer.MAX_VALUE ms,
            // about 24.8 days.
            processingContext = new ProcessingContext(collectionId, Math.toIntExact(collectionInterval.toMillis()), timestampSource);
        }

        // An effectively final copy so the lambdas below can capture it.
        ProcessingContext finalContext = processingContext;

        if (atomicPoints.isEmpty()) {
            // A heartbeat with no points still stores a set for the collection source.
            String collectionSource = collectionContext.collectionSource().orElse("_unknown_");
            // A failure here is reported as an exception over the empty list. Success returns
            // none, and since processPoints is bypassed, no metrics are recorded.
            try {
                gatewayContext.getStoreAndForwardManager().storeData(dataSinkStorageKey,
                    List.of(new BasicTagGroupHistorySet(getGatewayName(), collectionSource,
                        finalContext.scName, finalContext.scRate)));
            } catch (Exception e) {
                return StorageResult.exception(e, atomicPoints);
            }
            return StorageResult.none();
        }

        // Every atomic point is accepted; the container groups values into one history set per
        // provider name.
        return processPoints(
            atomicPoints,
            point -> true,
            HashMap<String, BasicTagGroupHistorySet>::new,
            (perProv, point) -> {
                HistoricalTagValue historicalValue = toHistoricalValue(point, finalContext.tsSrc);
                // The provider is the source part of the converted tag path, so points from
                // different providers land in separate sets.
                String providerName = historicalValue.getSource().getSource();
                BasicTagGroupHistorySet historicalTagHistorySet = perProv.computeIfAbsent(providerName,
                    p -> new BasicTagGroupHistorySet(getGatewayName(), p, finalContext.scName, finalContext.scRate)
                );
                historicalTagHistorySet.add(historicalValue);
            },
            perProv -> {
                // For a heartbeat, an empty set for the collection source is added only if no
                // point already created one for that provider.
                if (collectionContext.isHeartbeat()) {
                    String collectionSource = collectionContext.collectionSource().orElse("_unknown_");
                    perProv.computeIfAbsent(collectionSource,
                        p -> new BasicTagGroupHistorySet(getGatewayName(), p, finalContext.scName, finalContext.scRate)
                    );
                }
                // One persistent data object per provider, in map iteration order.
                return perProv.values().stream().map(PersistentData.class::cast).toList();
            }
        );
    }

    /**
     * Every accepted change is gathered into a single AnnotationPersistentData, and List::of wraps
     * that one object. The list is never empty, so storage happens whenever a point matched.
     */
    private <T> StorageResult<T> processAnnotationChanges(List<T> changePoints) {
        return processPoints(
            changePoints,
            AnnotationChangePoint.class::isInstance,
            AnnotationPersistentData::new,
            (annotationList, point) -> annotationList.add(toAnnotation((AnnotationChangePoint) point)),
            List::of
        );
    }

    /**
     * Every source change, rename or retirement, adds its old path to the retirement list.
     */
    private <T extends ChangePoint<?>> StorageResult<T> processSourceChanges(List<T> changePoints) {
        return processPoints(
            changePoints,
            SourceChangePoint.class::isInstance,
            () -> new TagRetirementList(getGatewayName()),
            (tagRetirementList, point) -> {
                SourceChangePoint sp = (SourceChangePoint) point;
                tagRetirementList.add(toTagPath(sp.oldSource()));
            },
            tagRetirementList -> {
                // The registry is updated while preparing, before the store call, so it changes
                // even if storage then fails.
                updateRegisteredTagSources(changePoints);
                return List.of(tagRetirementList);
            }
        );
    }

    /**
     * Re-filters the list because it can hold other change kinds alongside source changes.
     */
    private <T extends ChangePoint<?>> void updateRegisteredTagSources(List<T> changePoints) {
        changePoints.stream()
            .filter(SourceChangePoint.class::isInstance)
            .map(SourceChangePoint.class::cast)
            .forEach(this::updateRegisteredTagSource);
    }

    /**
     * Read from the gateway on every call rather than cached.
     */
    private String getGatewayName() {
        return gatewayContext.getSystemPropertiesManager().getSystemName();
    }

    private HistoricalTagValue toHistoricalValue(DataPoint<?> point, TimestampSource tsSrc) {
        // packaging AtomicPoint into a HistoricalTagValue for persistence through legacy SAF engines.
        QualifiedPath sourcePath = point.source();
        Object pointValue = point.value();
        Date pointTimestamp = Date.from(point.timestamp());
        QualityCode pointQuality = point.quality();

        // An exact lookup on the raw source path; metadata registered under a differently formed
        // path will not match.
        RegisteredTag registeredTag = registeredTags.get(sourcePath);

        // Unregistered tags fall back to Integer and Discrete. A value whose DataType is floating
        // point gets its own type class with Analog_Compressed; any other known type gets its
        // class with Discrete.
        if (registeredTag == null) {
            // if the tag isn't yet registered, derive its type from the value
            DataTypeClass dataTypeClass = DataTypeClass.Integer;
            InterpolationMode interpolationMode = InterpolationMode.Discrete;

            if (pointValue != null) {
                DataType dataType = DataType.getTypeForClass(pointValue.getClass());

                dataTypeClass = dataType == null ? DataTypeClass.Integer : dataType.getTypeClass();
                interpolationMode = dataType != null && dataType.isFloatingPoint()
                    ? InterpolationMode.Analog_Compressed
                    : InterpolationMode.Discrete;
            }
            // The derived entry is not stored in the registry, so each point from an unregistered
            // tag is derived again.
            registeredTag = new RegisteredTag(dataTypeClass, interpolationMode);
        }

        // The timestamp source decides whether history uses the value's timestamp or the system
        // time, as set in processAtomic.
        return new PackedHistoricalQualifiedValue(
            toTagPath(sourcePath),
            registeredTag.dataTypeClass(),
            registeredTag.interpolationMode(),
            tsSrc,
            new BasicQualifiedValue(pointValue, pointQuality, pointTimestamp)
        );

    }

    private <T> StorageResult<T> processMetadata(List<T> points) {

        // Registration happens in the preparer, so for duplicate sources in one batch the last
        // metadata point wins.
        return processPoints(
            points,
            MetadataPoint.class::isInstance,
            ArrayList<MetadataPoint>::new,
            (metadataList, point) -> {
                MetadataPoint mp = (MetadataPoint) point;
                metadataList.add(mp);
            },
            metadataList -> metadataList.stream()
                .map(mp -> {
                    // The registry is keyed by the raw source, while the stored metadata uses the
                    // normalized path.
                    registeredTags.put(mp.source(), RegisteredTag.from(mp.value()));
                    return (PersistentData) new MetadataPersistentData(
                        mp.value(),
                        mp.quality(),
                        mp.timestamp(),
                        StandardHistorianPathAdapter.INSTANCE.normalize(mp.source()));
                })
                .collect(Collectors.toUnmodifiableList())
        );
    }

    private <T> StorageResult<T> processAnnotations(List<T> points) {

        // As with annotation changes, all matched annotations are shipped as one persistent data
        // object.
        return processPoints(
            points,
            AnnotationPoint.class::isInstance,
            AnnotationPersistentData::new,
            (annotationList, point) -> {
                annotationList.add(toAnnotation((AnnotationPoint) point));
            },
            List::of
        );
    }

    /**
     * The old entry is always removed. A retirement stops there, and a rename moves the entry to
     * the new source. If the old source was never registered, nothing is added for the new one.
     */
    private void updateRegisteredTagSource(SourceChangePoint sourceChange) {
        RegisteredTag previousTag = registeredTags.remove(sourceChange.oldSource());

        if (previousTag != null) {
            if (sourceChange.isRetirement()) {
                return;
            }
            registeredTags.put(sourceChange.newSource(), previousTag);
        }
    }

    private static Annotation toAnnotation(AnnotationPoint point) {
        // An absent end time becomes a null end date.
        return Annotation.newBuilder()
            .storageId(point.identifier())
            .path(point.source())
            .start(Date.from(point.startTime()))
            .end(point.endTime().map(Date::from).orElse(null))
            .data(point.value().notes())
            .path(point.source())
            .type(point.value().type())
            .build();
    }

    private static Annotation toAnnotation(AnnotationChangePoint point) {
        // A deletion carries only the storage ID, the path and the delete flag.
        if (point.isDeletion()) {
            return Annotation.newBuilder()
                .storageId(point.identifier())
                .path(point.source())
                .delete()
                .build();
        }

        AnnotationPoint changedPoint = point.value();
        // Non-deletion changes are expected to carry the changed annotation, whose fields supply
        // the data below.
        assert changedPoint != null;

        // The change's own timestamp becomes lastUpdated, while start and end come from the
        // changed annotation.
        return Annotation.newBuilder()
            .storageId(point.identifier())
            .path(point.source())
            .data(changedPoint.value().notes())
            .type(changedPoint.value().type())
            .start(Date.from(changedPoint.startTime()))
            .end(changedPoint.endTime().map(Date::from).orElse(null))
            .lastUpdated(Date.from(point.timestamp()))
            .build();
    }

    private static TagPath toTagPath(QualifiedPath path) {
        return QualifiedPathUtils.toTagPath(path);
    }
//endregion

    //region Storage Engine Implementation

    @Override
    protected StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> sourceChangePoints) {
        // Direct calls take the same path as snapshots, including the registry update.
        return processSourceChanges(sourceChangePoints);
    }

    @Override
    protected StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints) {
        // An empty context selects the exempt processing context and is never a heartbeat, so an
        // empty list returns none.
        return processAtomic(atomicPoints, CollectionContext.empty());
    }

    @Override
    protected boolean isEngineUnavailable() {
        // This has no backend, so it's always available
        return false;
    }

    @Override
    protected StorageResult<AnnotationPoint> doStoreAnnotations(List<AnnotationPoint> annotationPoints) {
        // Non-annotation points cannot occur here, so the result is success, an exception or none.
        return processAnnotations(annotationPoints);
    }

    @Override
    protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints) {
        return processMetadata(metadataPoints);
    }

    @Override
    protected StorageResult<AnnotationChangePoint> applyAnnotationChanges(List<AnnotationChangePoint> annotationChangePoints) {
        return processAnnotationChanges(annotationChangePoints);
    }

    /**
     * Type class and concrete interpolation mode that toHistoricalValue applies when packing
     * atomic values.
     */
    private record RegisteredTag(DataTypeClass dataTypeClass, InterpolationMode interpolationMode) {
        public static RegisteredTag from(PropertySet metadata) {
            DataType dataType = metadata.getOrDefault(WellKnownTagProps.DataType);
            InterpolationMode interpolationMode = metadata.getOrDefault(TagHistoryProps.HistoricalDeadbandStyle);

            // A missing DataType defaults to Integer. A missing deadband style defaults to
            // Discrete; otherwise it is resolved to a concrete mode for the type class.
            DataTypeClass typeClass = dataType == null ? DataTypeClass.Integer : dataType.getTypeClass();
            InterpolationMode concreteMode = interpolationMode == null
                ? InterpolationMode.Discrete
                : interpolationMode.getConcreteMode(typeClass);

            return new RegisteredTag(typeClass, concreteMode);
        }
    }
//endregion
}
