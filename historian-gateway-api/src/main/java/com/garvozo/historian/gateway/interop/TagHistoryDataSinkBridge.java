/*
 * Takes store-and-forward batches of tag history data, groups them by flavor, turns each group
 * into historian points and hands them to the StorageEngine, blocking until each engine call
 * completes. Bridges are kept one per storage-key string in a static registry. The getOrCreate
 * overloads all end in the five-argument form, and onShutdown removes the entry again. storeData
 * handles metadata first, then history sets, then annotations, then tag retirements. The first
 * group whose store reports an error throws DataStorageException, so the groups after it in that
 * call are not stored.
 */
package com.garvozo.historian.gateway.interop;

import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.historian.gateway.util.HistorianUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.MetadataPersistentData;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractSink;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;

/**
 * Implementation of the store and forward {@link DataSink} which will demultiplex incoming persistent data {@link
 * TagHistoryData} and store the data with the consuming {@link StorageEngine historian storage provider}.
 */
public class TagHistoryDataSinkBridge extends AbstractSink<TagHistoryData> {

    /**
     * Returned unchanged by getTypeDescription; the key takes no format arguments.
     */
    private static final LocalizedString DESCRIPTION = new LocalizedString(
        "StoreAndForward.DataSinks.TagHistoryDataSinkBridge",
        new Object[0]
    );
    /**
     * Used only to decide which flavors trigger the warning in storeData. Data under any other
     * flavor is logged and dropped, because storeData routes only these four.
     */
    private static final Set<PersistentFlavor<?>> SUPPORTED_FLAVORS = Set.of(
        AnnotationPersistentData.FLAVOR,
        BasicTagGroupHistorySet.FLAVOR,
        MetadataPersistentData.FLAVOR,
        TagRetirementList.FLAVOR
    );

    /**
     * Keyed by StorageKey.toString(). The map is a plain HashMap, so every read and write goes
     * through the synchronized static methods.
     */
    private final static Map<String, TagHistoryDataSinkBridge> INSTANCES = new HashMap<>();

    /**
     * Compared by reference in getOrCreate to decide whether a registered bridge must be replaced.
     */
    private final StorageEngine storageEngine;
    private final boolean engineBound;

    /**
     * Private, so instances come only from getOrCreate and are always registered in INSTANCES.
     */
    private TagHistoryDataSinkBridge(GatewayContext context,
                                     StorageEngine storageEngine,
                                     StorageKey storageKey,
                                     int batchSize,
                                     boolean engineBound) {
        // Every bridge registers with the tag history system flavor, whatever flavors it later
        // receives.
        super(context, storageKey, WellDefinedSystemFlavors.TAG_HISTORY, batchSize);
        this.storageEngine = storageEngine;
        this.engineBound = engineBound;
    }

    /**
     * Uses a batch size of 10000 when the caller gives none.
     */
    public static synchronized TagHistoryDataSinkBridge getOrCreate(
        GatewayContext context,
        StorageEngine storageEngine,
        StorageKey storageKey
    ) {
        return getOrCreate(context, storageEngine, storageKey, 10000);
    }

    public static synchronized TagHistoryDataSinkBridge getOrCreate(
        GatewayContext context,
        StorageEngine storageEngine,
        StorageKey storageKey,
        int batchSize
    ) {
        // A key whose engineId and sinkId are equal, for example both "core", gives a bridge that
        // reports itself engine-bound.
        boolean engineBound = storageKey.engineId().equals(storageKey.sinkId());
        return getOrCreate(context, storageEngine, storageKey, batchSize, engineBound);
    }

    /**
     * When a bridge is already registered under the key, batchSize and engineBound are ignored and
     * that bridge is returned. A new bridge is built only if no entry remains for the key when
     * computeIfAbsent runs.
     */
    public static synchronized TagHistoryDataSinkBridge getOrCreate(
        GatewayContext context,
        StorageEngine storageEngine,
        StorageKey storageKey,
        int batchSize,
        boolean engineBound
    ) {
        String storageKeyString = storageKey.toString();

        TagHistoryDataSinkBridge existing = INSTANCES.get(storageKeyString);
        // Reference inequality: a different engine object that is equal by equals still shuts down
        // the old bridge.
        if (existing != null && existing.storageEngine != storageEngine) {
            existing.shutdown();
        }

        return INSTANCES.computeIfAbsent(storageKeyString, s ->
            new TagHistoryDataSinkBridge(context, storageEngine, storageKey, batchSize, engineBound)
        );
    }

    /**
     * Remove the instance registered for the given storage key.
     */
    private static synchronized void removeInstance(StorageKey storageKey) {
        // Uses the same toString form that getOrCreate uses as the registry key.
        String storageKeyString = storageKey.toString();

        INSTANCES.remove(storageKeyString);
    }

    @Override
    public void onShutdown() {
        // Unregisters under this bridge's own key, so a later getOrCreate for that key builds a
        // fresh bridge.
        removeInstance(getStorageKey());
    }

    @Override
    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean isEngineBound() {
        // Fixed at construction, either passed in or derived from engineId equal to sinkId.
        return engineBound;
    }

    /**
     * Given a list of persistent data, this method will demultiplex the data per supported or known flavors, and then
     * deliver the data to the appropriate storage adapter.
     *
     * @param data The list of persistent data.
     * @throws DataStorageException if any flavor fails to store its data.
     */
    @Override
    public void storeData(List<TagHistoryData> data) throws DataStorageException {
        // Null or empty input returns without calling the engine or logging.
        if (data == null || data.isEmpty()) {
            return;
        }

        // Any TagGroupHistorySet is filed under BasicTagGroupHistorySet.FLAVOR, whatever flavor it
        // reports itself, so every history-set implementation reaches storeHistorySets.
        Map<PersistentFlavor<?>, List<TagHistoryData>> dataByPersistentFlavor = data
            .stream()
            .collect(Collectors.groupingBy(d -> d instanceof TagGroupHistorySet ?
                BasicTagGroupHistorySet.FLAVOR :
                // any other data is grouped under the flavor it reports
                d.getFlavor()));

        // Warn about flavors this sink can't store
        dataByPersistentFlavor.keySet()
            .stream()
            .filter(f -> !SUPPORTED_FLAVORS.contains(f))
            .forEach(f -> LogUtil.logOncePerMinute(getLogger(), Level.WARN, ("Unknown or unsupported flavor received by sink '%s', " +
                "will not be stored: %s").formatted(getStorageKey().sinkId(), f.signature())));

        // The cast assumes that anything reporting the metadata flavor is a
        // MetadataPersistentData; an item that reports the flavor but has another type throws
        // ClassCastException here.
        List<MetadataPersistentData> metadataList = dataByPersistentFlavor.getOrDefault(
                MetadataPersistentData.FLAVOR,
                List.of())
            .stream()
            .map(d -> (MetadataPersistentData) d)
            .toList();
        // Empty groups are skipped, so the engine is called only for flavors present in the batch.
        if (!metadataList.isEmpty()) {
            storeMetadata(metadataList);
        }

        List<TagGroupHistorySet> historySets = dataByPersistentFlavor.getOrDefault(
                BasicTagGroupHistorySet.FLAVOR,
                List.of())
            .stream()
            .map(d -> (TagGroupHistorySet) d)
            .toList();
        if (!historySets.isEmpty()) {
            storeHistorySets(historySets);
        }

        List<AnnotationPersistentData> annotationData = dataByPersistentFlavor.getOrDefault(
                AnnotationPersistentData.FLAVOR,
                List.of())
            .stream()
            .map(d -> (AnnotationPersistentData) d)
            .toList();
        if (!annotationData.isEmpty()) {
            storeAnnotations(annotationData);
        }

        List<TagRetirementList> retirementLists = dataByPersistentFlavor.getOrDefault(
                TagRetirementList.FLAVOR,
                List.of())
            .stream()
            .map(d -> (TagRetirementList) d)
            .toList();
        if (!retirementLists.isEmpty()) {
            storeTagRetirements(retirementLists);
        }
    }

    /**
     * Builds one AtomicPoint per historical value across all sets and sends them in a single
     * storeAtomic call. Two insertion-ordered maps keyed by the point let each failed point be
     * traced back to its value and owning set. Points that compare equal collapse into one entry,
     * and the last value and set put under them win.
     */
    private void storeHistorySets(List<TagGroupHistorySet> tagGroupHistorySets) throws DataStorageException {
        LinkedHashMap<AtomicPoint<?>, HistoricalTagValue> pointsToTagValue = new LinkedHashMap<>();
        LinkedHashMap<AtomicPoint<?>, TagGroupHistorySet> pointToHistorySet = new LinkedHashMap<>();

        for (TagGroupHistorySet tagGroupHistorySet : tagGroupHistorySets) {
            // When the set carries no gateway name, the local system name is used in the path.
            String systemName = Objects.requireNonNullElseGet(
                tagGroupHistorySet.getGatewayName(),
                () -> getContext().getSystemPropertiesManager().getSystemName());

            tagGroupHistorySet.forEach(htv -> {
                // Each point's path has four levels: histprov is the sink id, sys is the system
                // name, prov is the tag's provider and tag is the partial tag path.
                AtomicPoint<Object> dataPoint = DataPointFactory.createAtomicPoint(
                    htv.getValue(),
                    htv.getQuality().getQualityCode(),
                    htv.getTimestamp().toInstant(),
                    new QualifiedPath()
                        .extend("histprov", getStorageKey().sinkId())
                        .extend("sys", systemName)
                        .extend("prov", htv.getSource().getSource())
                        .extend("tag", htv.getSource()
                            .toStringPartial())
                );
                pointsToTagValue.put(dataPoint, htv);
                pointToHistorySet.put(dataPoint, tagGroupHistorySet);
            });

            // Retry-enabled sets are marked ATTEMPTED before the engine is called, so the state is
            // set even if storing then fails.
            if (tagGroupHistorySet.retryEnabled()) {
                tagGroupHistorySet.setRetry(RetryPersistentData.RetryState.ATTEMPTED);
            }
        }

        // Blocks the calling thread until the engine finishes. The list follows insertion order,
        // so points go out in set order and, within a set, in iteration order.
        StorageResult<AtomicPoint<?>> storageResult = storageEngine
            .storeAtomic(new ArrayList<>(pointsToTagValue.keySet()))
            .toCompletableFuture()
            .join();

        // mark the values of points the engine reports as failed
        storageResult.failedData().forEach(p -> {
                // Either lookup can be null when the engine reports a point that was not sent in
                // this batch; such points are skipped.
                HistoricalTagValue htv = pointsToTagValue.get(p);
                TagGroupHistorySet owningSet = pointToHistorySet.get(p);
                if (owningSet != null && htv != null && owningSet.retryEnabled()) {
                    owningSet.markAs(htv, RetryPersistentData.DataState.BAD);
                }
            }
        );

        // Failed points alone only get marked BAD; only an error in the result makes this method
        // throw.
        Optional<Exception> optionalError = storageResult.error();

        if (optionalError.isPresent()) {
            // The error is recorded as the failure reason on every retry-enabled set in the batch,
            // not just on the sets that own failed points.
            tagGroupHistorySets
                .stream()
                .filter(RetryPersistentData::retryEnabled)
                .forEach(s -> s.setFailureReason(optionalError.get()));

            throw new DataStorageException("Error storing tag history values.", optionalError.get());
        }
    }

    /**
     * New annotations are stored as complex points, and updated or deleted ones are applied as
     * changes. Both requests are started before either is awaited, so they can run at the same
     * time.
     */
    private void storeAnnotations(List<AnnotationPersistentData> annotationPersistentDataList)
        throws DataStorageException {
        // true: updated or deleted annotations, applied as changes; false: new annotations
        Map<Boolean, List<Annotation>> annotationMap = annotationPersistentDataList.stream()
            .flatMap(Collection::stream)
            .collect(Collectors.partitioningBy(annotation -> annotation.isUpdated() || annotation.isDeleted()));

        List<AnnotationPoint> annotationPoints = annotationMap.getOrDefault(false, List.of())
            .stream()
            .map(HistorianUtilities::toAnnotationPoint)
            .toList();

        // When no annotation is new, a completed empty result stands in, so the engine is not
        // called.
        CompletableFuture<? extends StorageResult<?>> storageFuture = annotationPoints.isEmpty() ?
            CompletableFuture.completedFuture(StorageResult.none()) :
            storageEngine.storeComplex(annotationPoints).toCompletableFuture();

        List<AnnotationChangePoint> annotationChangePoints = annotationMap.getOrDefault(true, List.of())
            .stream()
            .map(HistorianUtilities::toAnnotationChangePoint)
            .toList();

        // Same as above for changes: no updated or deleted annotation means no applyChanges call.
        CompletableFuture<? extends StorageResult<?>> changeFuture = annotationChangePoints.isEmpty() ?
            CompletableFuture.completedFuture(StorageResult.none()) :
            storageEngine.applyChanges(annotationChangePoints).toCompletableFuture();

        // Waits for both futures before checking errors, so one request's error never leaves the
        // other still running.
        CompletableFuture.allOf(storageFuture, changeFuture).join();

        StorageResult<?> storageResult = storageFuture.join();
        StorageResult<?> changeResult = changeFuture.join();

        // When both requests fail, the storeComplex error is the one reported and the change error
        // is dropped.
        Exception exception = Stream.of(storageResult, changeResult)
            .map(StorageResult::error)
            .flatMap(Optional::stream)
            .findFirst()
            .orElse(null);

        if (exception != null) {
            throw new DataStorageException("Error storing annotations.", exception);
        }
    }

    private void storeMetadata(List<MetadataPersistentData> metadataPersistentDataList) throws DataStorageException {
        // One MetadataPoint per persistent entry, copying its value, quality, timestamp and
        // source.
        List<MetadataPoint> metadataPoints = metadataPersistentDataList.stream()
            .map(mpd -> new MetadataPoint(mpd.value(), mpd.quality(), mpd.timestamp(), mpd.source()))
            .toList();
        // Only error() is checked: failed points without an error are not reported and cause no
        // exception.
        Optional<Exception> optionalException = storageEngine.storeComplex(metadataPoints)
            .toCompletableFuture()
            .join()
            .error();
        if (optionalException.isPresent()) {
            throw new DataStorageException("Error storing metadata.", optionalException.get());
        }
    }

    private void storeTagRetirements(List<TagRetirementList> tagRetirementLists) throws DataStorageException {
        // Every retirement in the call gets the same timestamp, taken when storing runs rather
        // than when the tag was retired.
        Instant now = Instant.now();
        // Each tag path in each retirement list becomes one SourceChangePoint retirement for the
        // matching qualified path.
        List<SourceChangePoint> sourceChangePoints = tagRetirementLists.stream()
            .flatMap(Collection::stream)
            .map(tagPath -> SourceChangePoint.retirement(QualifiedPathUtils.fromTagPath(tagPath), now))
            .toList();
        // All retirements from all lists go to the engine in one applyChanges call, and the thread
        // blocks until it completes.
        Optional<Exception> optionalException = storageEngine.applyChanges(sourceChangePoints)
            .toCompletableFuture()
            .join()
            .error();
        if (optionalException.isPresent()) {
            throw new DataStorageException("Error storing tag retirements.", optionalException.get());
        }
    }

}
