/*
 * Tests the realtime collection path. A DataCollector hands out one DataNodeSession per source
 * path, and each session buffers data, metadata and source changes. executeDataCollection turns
 * what is buffered into a CollectionSnapshot for a snapshot processor. The first test supplies its
 * own processor so it can inspect the snapshot. The second relies on the engine's default
 * processor and polls the recording lists until points and source changes arrive. The remaining
 * tests cover a bridge collection whose store step fails and a delegate collector that frees a
 * path after retirement.
 */
package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.gateway.api.storage.RecordingStorageEngine;
import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.standin.StandInGateway;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataCollectorTest {

    /**
     * RENAMED shares TAG's provider and is the target of the source change in the first test.
     */
    private static final QualifiedPath TAG = QualifiedPath.of("sys", "gw").extend("prov", "default").extend("tag", "Pump/Speed");
    private static final QualifiedPath RENAMED = QualifiedPath.of("sys", "gw").extend("prov", "default").extend("tag", "Pump/Rpm");
    private static final Instant T0 = Instant.parse("2026-03-01T00:00:00Z");

    private final StandInGateway gateway = new StandInGateway("gw");
    /**
     * Every collector in these tests stores into this recording engine, named "collected".
     */
    private final RecordingStorageEngine engine = new RecordingStorageEngine(gateway, "collected");

    @Test
    void sessionChangesBecomeOneSnapshotThatIsStored() throws Exception {
        AtomicReference<CollectionSnapshot> seen = new AtomicReference<>();
        // The supplied processor only captures the snapshot and completes at once, so the
        // collection stage finishes as soon as the snapshot is handed over.
        DataCollector collector = DataCollectorFactory.getInstance().getOrCreateCollector(
            engine, CollectorId.random(CollectionMode.MANUAL), snapshot -> {
                seen.set(snapshot);
                return CompletableFuture.completedFuture(null);
            });
        // The session is bound to TAG as Float8, with no extra properties.
        DataNodeSession session = collector.createNodeSession(TAG, DataType.Float8, PropertySet.EMPTY);

        session.processDataChange(DataPointFactory.createAtomicPoint(1.0, QualityCode.Good, T0, TAG));
        // A manual session keeps only the latest value.
        session.processDataChange(DataPointFactory.createAtomicPoint(2.0, QualityCode.Good, T0.plusSeconds(1), TAG));
        MetadataPoint metadata = MetadataPoint.builder().source(TAG).timestamp(T0)
            .addValue(PropertyValue.of(new BasicProperty<>("engUnit", String.class), "rpm")).build();
        session.processMetadataChange(metadata);
        // This renames the source to RENAMED at T0 plus two seconds. Afterwards the session
        // answers only for RENAMED.
        session.processSourceChange(SourceChangePoint.update(TAG, RENAMED, T0.plusSeconds(2)));

        // The context values are carried into the snapshot, where collectionId "group" is read
        // back below.
        CollectionContext context = CollectionContext.builder().collectionId("group").collectionSource("default")
            .valueOrigin(ValueOrigin.SOURCE_VALUE).collectionInterval(Duration.ofSeconds(1)).build();
        collector.executeDataCollection(context).toCompletableFuture().get(5, TimeUnit.SECONDS);

        CollectedPoints points = seen.get().collectedPoints();
        // Only the later 2.0 value is collected, and it is stamped with a snapshot timestamp.
        assertEquals(1, points.getAtomicPoints().size());
        AtomicPoint<?> collected = points.getAtomicPoints().get(0);
        assertEquals(2.0, collected.value());
        assertTrue(collected.snapshotTimestamp().isPresent());
        // The metadata and source change come through unchanged, each as a one-element list.
        assertEquals(List.of(metadata), points.getComplexPoints());
        assertEquals(List.of(SourceChangePoint.update(TAG, RENAMED, T0.plusSeconds(2))), points.getChangePoints());
        assertEquals("group", seen.get().collectionContext().collectionId().orElseThrow());

        // After the rename the session answers for the new path, and a collection with nothing new is empty.
        assertThrows(SourcePathMismatchException.class,
            () -> session.processDataChange(DataPointFactory.createAtomicPoint(3.0, QualityCode.Good, T0, TAG)));
        // An empty context is enough here. Nothing new was buffered since the last collection, so
        // the snapshot has no atomic points.
        collector.executeDataCollection(CollectionContext.empty()).toCompletableFuture().get(5, TimeUnit.SECONDS);
        assertTrue(seen.get().collectedPoints().getAtomicPoints().isEmpty());
    }

    @Test
    void defaultSnapshotProcessorStoresThroughTheEngine() throws Exception {
        // This is the engine's own collector, whose default snapshot processor stores through the
        // engine into its recording lists.
        DataCollector collector = engine.getOrCreateDataCollector(CollectorId.random(CollectionMode.MANUAL));
        DataNodeSession session = collector.createNodeSession(TAG, DataType.Float8, PropertySet.EMPTY);
        session.processDataChange(DataPointFactory.createAtomicPoint(4.5, QualityCode.Good, T0, TAG));
        // Retiring the node queues a retirement source change, which is expected in sourceChanges.
        session.retireNode();
        // The stage is not awaited. The loop below polls for up to five seconds instead.
        collector.executeDataCollection(CollectionContext.empty());

        long deadline = System.currentTimeMillis() + 5_000;
        // The loop waits until both lists are non-empty, because points and source changes can
        // arrive at different times.
        while ((engine.atomicBatches.isEmpty() || engine.sourceChanges.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(4.5, engine.atomicBatches.get(0).get(0).value());
        assertTrue(engine.sourceChanges.get(0).isRetirement());

        // A second session on the same source is refused with an errored session.
        assertInstanceOf(ErroredNodeSession.class, collector.createNodeSession(TAG, DataType.Float8, PropertySet.EMPTY));
    }

    @Test
    void aBridgeCollectionThatStoreAndForwardRefusesFails() {
        // No store-and-forward sink is registered for this bridge's historian.
        DataCollector collector = TagHistoryStorageEngineBridge.getOrCreate(gateway, "NoSink")
            .getOrCreateDataCollector(CollectorId.random(CollectionMode.MANUAL));
        collector.createNodeSession(TAG, DataType.Float8, PropertySet.EMPTY)
            .processDataChange(DataPointFactory.createAtomicPoint(1.0, QualityCode.Good, T0, TAG));
        // The failure surfaces from get as an ExecutionException within the five-second limit.
        assertThrows(ExecutionException.class,
            () -> collector.executeDataCollection(CollectionContext.empty()).toCompletableFuture().get(5, TimeUnit.SECONDS));
    }

    @Test
    void aDelegateSessionRetiredByASourceChangeReleasesItsPath() {
        CollectorId id = CollectorId.random(CollectionMode.MANUAL);
        // The delegate takes the same id that the engine collector is fetched with below.
        DataCollectorDelegate delegate = new DataCollectorDelegate(id);
        delegate.updateStorageEngine(engine);
        DataNodeSession session = delegate.createNodeSession(TAG, DataType.Float8, PropertySet.EMPTY);
        // Retiring through a source change and then releasing the session should free TAG.
        session.processSourceChange(SourceChangePoint.retirement(TAG, T0));
        session.release();
        // A new session on TAG from the engine's collector with the same id is not an
        // ErroredNodeSession, so the path was released.
        assertFalse(engine.getOrCreateDataCollector(id).createNodeSession(TAG, DataType.Float8, PropertySet.EMPTY) instanceof ErroredNodeSession);
    }
}
