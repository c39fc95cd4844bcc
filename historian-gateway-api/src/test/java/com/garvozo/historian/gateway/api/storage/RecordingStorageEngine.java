/*
 * Provides a concrete AbstractStorageEngine for tests that records points instead of writing them.
 * Each store or apply method copies its input into a public list and reports all points as stored.
 * The short constructor passes no strategy, and the tests treat it as storing each call at once.
 * The long constructor pairs the default path adapter with a given strategy, such as the debounce
 * strategy that the pipeline tests pass.
 */
package com.garvozo.historian.gateway.api.storage;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.historian.gateway.api.storage.strategy.PointStorageStrategy;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A storage engine that keeps each batch it is asked to store, for the tests.
 */
public class RecordingStorageEngine extends AbstractStorageEngine {

    /**
     * These are copy-on-write lists, so the test thread can read them while a strategy flushes
     * from another thread. The polling loops in the collector tests do exactly this.
     */
    public final List<List<AtomicPoint<?>>> atomicBatches = new CopyOnWriteArrayList<>();
    public final List<MetadataPoint> metadata = new CopyOnWriteArrayList<>();
    public final List<SourceChangePoint> sourceChanges = new CopyOnWriteArrayList<>();

    public RecordingStorageEngine(GatewayContext context, String name) {
        super(context, name, LoggerEx.newBuilder().build("test"));
    }

    public RecordingStorageEngine(GatewayContext context, String name, PointStorageStrategy strategy) {
        super(context, name, LoggerEx.newBuilder().build("test"), QualifiedPathAdapter.DEFAULT, strategy);
    }

    @Override
    protected StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints) {
        // List.copyOf freezes each batch as it arrived, so later changes to the caller's list
        // cannot alter it. Each call adds one entry, which lets the tests count batches.
        atomicBatches.add(List.copyOf(atomicPoints));
        // Every point is reported as stored, so the result quality depends only on the engine
        // around this method.
        return StorageResult.success(atomicPoints);
    }

    @Override
    protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints) {
        metadata.addAll(metadataPoints);
        return StorageResult.success(metadataPoints);
    }

    @Override
    protected StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> changePoints) {
        sourceChanges.addAll(changePoints);
        return StorageResult.success(changePoints);
    }

    @Override
    protected boolean isEngineUnavailable() {
        return false;
    }
}
