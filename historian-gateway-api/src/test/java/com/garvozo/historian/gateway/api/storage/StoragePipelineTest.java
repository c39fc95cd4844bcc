/*
 * Drives AbstractStorageEngine through RecordingStorageEngine and checks what each storage
 * strategy hands to doStoreAtomic. Each storeAtomic call returns a completion stage, and await
 * blocks on it for at most five seconds. The tests cover the default strategy's per-call,
 * time-sorted batches and the debounce strategy's merging by quiet time and by maximum wait. They
 * also cover config validation, a shut-down engine, a store that throws, and complex points that
 * the engine does not support.
 */
package com.garvozo.historian.gateway.api.storage;

import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.gateway.api.storage.strategy.DebounceBatchConfig;
import com.garvozo.historian.gateway.api.storage.strategy.DebounceStorageStrategy;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.standin.StandInGateway;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoragePipelineTest {

    private static final QualifiedPath TAG = QualifiedPath.of("sys", "gw").extend("prov", "default").extend("tag", "Flow");
    private static final Instant T0 = Instant.parse("2026-03-01T00:00:00Z");

    private final StandInGateway gateway = new StandInGateway("gw");

    /**
     * The value equals the second offset. For example, point(3) is 3.0 at T0 plus three seconds.
     */
    private static AtomicPoint<?> point(int second) {
        return DataPointFactory.createAtomicPoint((double) second, QualityCode.Good, T0.plusSeconds(second), TAG);
    }

    /**
     * The timeout turns a stage that never completes into a TimeoutException, so the test fails
     * instead of hanging.
     */
    private static <T> StorageResult<T> await(java.util.concurrent.CompletionStage<StorageResult<T>> stage) throws Exception {
        return stage.toCompletableFuture().get(5, TimeUnit.SECONDS);
    }

    @Test
    void immediateStrategyStoresEachCallInTimeOrder() throws Exception {
        RecordingStorageEngine engine = new RecordingStorageEngine(gateway, "immediate");
        // The points are passed in the order 3, 1, 2, and the recorded batch is expected in time
        // order 1, 2, 3.
        StorageResult<AtomicPoint<?>> result = await(engine.storeAtomic(List.of(point(3), point(1), point(2))));

        assertTrue(result.qualityCode().isGood());
        assertEquals(1, engine.atomicBatches.size());
        assertEquals(List.of(T0.plusSeconds(1), T0.plusSeconds(2), T0.plusSeconds(3)),
            engine.atomicBatches.get(0).stream().map(AtomicPoint::timestamp).toList());
        // The success meter counts points, not calls. One call with three points adds 3.
        assertEquals(3, gateway.getMetricRegistry().meter("historian.immediate.storage.throughput.actual.success").getCount());
    }

    @Test
    void debounceStrategyBatchesCallsWithinTheDebounceTime() throws Exception {
        // The config uses 200 ms of required quiet time and at most 5 s of waiting before a forced
        // flush.
        DebounceBatchConfig config = DebounceBatchConfig.builder().key("debounce")
            .debounceTimeMillis(200).maxWaitTimeMillis(5_000).build();
        RecordingStorageEngine engine = new RecordingStorageEngine(gateway, "debounce", DebounceStorageStrategy.create(config));

        // The three calls come back to back, well inside 200 ms, and out of time order.
        var first = engine.storeAtomic(List.of(point(2)));
        var second = engine.storeAtomic(List.of(point(1)));
        var third = engine.storeAtomic(List.of(point(3)));
        // The test waits for all three stages together. The single recorded batch then holds all
        // three points, sorted by time.
        CompletableFuture.allOf(first.toCompletableFuture(), second.toCompletableFuture(), third.toCompletableFuture())
            .get(5, TimeUnit.SECONDS);

        assertEquals(1, engine.atomicBatches.size());
        assertEquals(List.of(T0.plusSeconds(1), T0.plusSeconds(2), T0.plusSeconds(3)),
            engine.atomicBatches.get(0).stream().map(AtomicPoint::timestamp).toList());
        // The first caller's result lists all three points, because the merged batch's result is
        // shared by every call in it.
        assertEquals(3, await(first).successfulData().size());
    }

    @Test
    void debounceStrategyFlushesAtTheMaxWaitTime() throws Exception {
        // A quiet time of 300 ms is never reached with a call every 100 ms, so a flush can only
        // come from the 600 ms maximum wait.
        DebounceBatchConfig config = DebounceBatchConfig.builder().key("maxwait")
            .debounceTimeMillis(300).maxWaitTimeMillis(600).build();
        RecordingStorageEngine engine = new RecordingStorageEngine(gateway, "maxwait", DebounceStorageStrategy.create(config));

        // A call every 100 ms never leaves the debounce time quiet, so only the max wait flushes.
        long start = System.currentTimeMillis();
        int second = 0;
        // About ten calls go in over one second. The first forced flush comes near 600 ms and
        // carries the several calls queued by then.
        while (System.currentTimeMillis() - start < 1_000) {
            engine.storeAtomic(List.of(point(second++)));
            Thread.sleep(100);
        }
        assertTrue(engine.atomicBatches.size() >= 1, "the max wait flushed while calls kept coming");
        assertTrue(engine.atomicBatches.get(0).size() > 1, "the flushed batch holds several calls");
    }

    @Test
    void debounceConfigRejectsInconsistentTimes() {
        // A debounce time longer than the maximum wait is rejected. So is a maximum batch size of
        // zero.
        assertThrows(IllegalArgumentException.class,
            () -> DebounceBatchConfig.builder().key("k").debounceTimeMillis(500).maxWaitTimeMillis(100).build());
        assertThrows(IllegalArgumentException.class,
            () -> DebounceBatchConfig.builder().key("k").maxBatchSize(0).build());
    }

    @Test
    void shutdownEngineRefusesPointsAndDropsItsMetrics() throws Exception {
        RecordingStorageEngine engine = new RecordingStorageEngine(gateway, "stopped");
        // The engine is shut down before anything is stored.
        engine.shutdown();

        StorageResult<AtomicPoint<?>> result = await(engine.storeAtomic(List.of(point(1))));
        // The refused point comes back as failed with Bad_Failure, nothing is recorded, and the
        // engine's storage metrics are gone from the registry.
        assertEquals(QualityCode.Bad_Failure, result.qualityCode());
        assertEquals(1, result.failedData().size());
        assertTrue(engine.atomicBatches.isEmpty());
        assertTrue(gateway.getMetricRegistry().getNames().stream().noneMatch(n -> n.startsWith("historian.stopped.storage")));
    }

    @Test
    void aThrowingStoreFailsItsPointsAndLaterStoresStillAnswer() throws Exception {
        // This subclass throws from every atomic store.
        RecordingStorageEngine engine = new RecordingStorageEngine(gateway, "throwing") {
            @Override
            protected StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> points) {
                throw new IllegalStateException("store failed");
            }
        };
        // The first call's point is reported as failed instead of the stage failing. The second
        // call still completes, also with Bad_Failure.
        assertEquals(1, await(engine.storeAtomic(List.of(point(1)))).failedData().size());
        assertEquals(QualityCode.Bad_Failure, await(engine.storeAtomic(List.of(point(2)))).qualityCode());
    }

    @Test
    void unsupportedComplexPointsAreRefused() throws Exception {
        RecordingStorageEngine engine = new RecordingStorageEngine(gateway, "annotations");
        AnnotationPoint annotation = AnnotationPoint.builder().source(TAG).identifier(java.util.UUID.randomUUID())
            .startTime(T0).endTime(T0.plus(Duration.ofMinutes(1))).annotationType("range").notes("n").build();
        // RecordingStorageEngine overrides no complex store method, and the test expects the
        // annotation to be refused with Bad_Unsupported.
        StorageResult<AnnotationPoint> result = await(engine.storeComplex(List.of(annotation)));
        assertEquals(QualityCode.Bad_Unsupported, result.qualityCode());
    }
}
