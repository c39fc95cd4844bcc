/*
 * Wraps the data collector of whichever storage engine is current, handing out one long-lived
 * NodeSessionDelegate per source path from a map whose monitor also guards the current collector.
 * Each node wrapper caches the latest metadata and data point and forwards every change to a
 * backing session from the current collector, or answers Bad_NotFound when none exists.
 * updateStorageEngine swaps the collector, shuts the old one down and gives every cached node a
 * fresh backing session, which replays the cached values. Source changes move a node to its new
 * key in the map, or drop it on retirement, and release removes it.
 */
package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

/**
 * DataCollector that forwards node sessions to the data collector of the current storage engine.
 * Node sessions stay valid when the storage engine changes; they are re-attached to the new
 * engine's collector and replay their last metadata and data point.
 */
public class DataCollectorDelegate implements DataCollector {
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("historian.collector").createSubLogger("delegate");
    private static final LoggerEx LOGGER_NODE = LoggerEx.newBuilder().build("historian.collector.nodes").createSubLogger("delegate");
    /**
     * Status returned by every node operation while the node has no backing session, for example
     * before any storage engine has been set.
     */
    private static final QualityCode NO_DELEGATE = QualityCode.Bad_NotFound;

    /**
     * Keyed by the node's current source path; this map object is also the monitor that guards
     * delegateCollector and compound updates to the map.
     */
    private final Map<QualifiedPath, NodeSessionDelegate> sessions = new ConcurrentHashMap<>();

    /**
     * Collector of the current storage engine, null when there is none or after shutdown; read and
     * written under the sessions lock.
     */
    private DataCollector delegateCollector;
    private final CollectorId collectorId;

    public DataCollectorDelegate(CollectorId collectorId) {
        this.collectorId = collectorId;
        LOGGER.debugf("Created delegate session with collector id '%s'.", collectorId);
    }

    /**
     * Creates an observable node session for the data, or returns the existing one for the source.
     * @param source the source associated with this data node, unique to this session.
     * @param dataType the data type of the source
     * @param configuration a property set that represents the information needed to configure how the source should be collected
     * @return the node session for the source
     */
    @Override
    public DataNodeSession createNodeSession(QualifiedPath source, DataType dataType, PropertySet configuration) {
        // computeIfAbsent under the lock keeps one wrapper per source: a second call for the same
        // path returns the existing wrapper and ignores the new dataType and configuration.
        synchronized (sessions) {
            return sessions.computeIfAbsent(source, path -> {
                NodeSessionDelegate newSession = new NodeSessionDelegate(source, dataType, configuration);
                // Without a collector the wrapper starts detached and answers NO_DELEGATE until
                // updateStorageEngine attaches a backing session.
                if (delegateCollector != null) {
                    var delegate = delegateCollector.createNodeSession(source, dataType, configuration);
                    newSession.setDelegate(delegate);
                }
                return newSession;
            });
        }
    }

    @Override
    public CompletionStage<Void> executeDataCollection(CollectionContext context) {
        // The collector reference is copied under the lock and the call is made outside it, so a
        // running collection does not block session creation or engine changes.
        DataCollector collector;
        synchronized (sessions) {
            collector = delegateCollector;
        }
        if (collector != null) {
            return collector.executeDataCollection(context)
                .thenApply(result -> {
                    LOGGER.tracef("Data collection occurred against delegate collector.");
                    return result;
                });
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<Void> shutdown() {
        DataCollector collector;
        // Clearing the reference makes later collections no-ops; node wrappers stay in the map
        // with whatever backing sessions they hold.
        synchronized (sessions) {
            collector = delegateCollector;
            delegateCollector = null;
        }
        if (collector != null) {
            return collector.shutdown()
                .thenRun(() -> LOGGER.tracef("Delegate collector is shutdown."));
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CollectorId identifier() {
        return collectorId;
    }

    public void updateStorageEngine(@Nullable StorageEngine storage) {
        // The engine is asked for a collector for this delegate's collectorId; a null engine
        // yields a null collector, which detaches every node below.
        DataCollector newCollector = storage == null ? null : storage.getOrCreateDataCollector(collectorId);

        if (Objects.equals(newCollector, delegateCollector)) {
            LOGGER.debugf("Storage engine is the same, not changing.");
            return;
        }

        LOGGER.debugf("Storage engine changed, updating delegate collector to '%s'", newCollector);

        DataCollector oldCollector;
        Collection<NodeSessionDelegate> delegates;
        synchronized (sessions) {
            oldCollector = delegateCollector;
            delegateCollector = newCollector;
            // The wrappers are copied while locked so that re-attaching them, which calls into the
            // collectors, runs outside the lock.
            delegates = new ArrayList<>(sessions.values());
        }

        if (oldCollector != null) {
            // The old collector's shutdown stage is not awaited before nodes move to the new
            // collector.
            oldCollector.shutdown();
        }

        delegates.forEach(node -> {
            if (newCollector != null) {
                // setDelegate releases the wrapper's previous backing session, then replays its
                // cached metadata and data point into the new one.
                node.setDelegate(newCollector.createNodeSession(node.source, node.dataType, node.configuration));
            } else {
                // With no engine left, the backing session is released and the wrapper answers
                // NO_DELEGATE from now on.
                node.closeDelegate();
            }
        });
    }

    protected void closeNode(QualifiedPath path) {
        sessions.remove(path);
    }


    protected void reassignNodePath(SourceChangePoint sourceChange) {
        synchronized (sessions) {
            QualifiedPath oldPath = sourceChange.oldSource();
            QualifiedPath newPath = sourceChange.newSource();

            // The entry is looked up by the old path; if there is none, the method returns without
            // changes.
            NodeSessionDelegate node = sessions.remove(oldPath);
            if (node == null) {
                LOGGER.debugf("No node session found for '%s', cannot reassign.", oldPath);
                return;
            }


            // A null new source means the source was retired: the entry stays removed and
            // retireNode is forwarded to the backing session, if any.
            if (newPath == null) {
                LOGGER.debugf("Source '%s' has been retired, removing node session.", oldPath);
                node.retireNode();
            } else {
                LOGGER.debugf("Reassigning node session from '%s' to '%s'.", oldPath, newPath);
                // Moves the same wrapper to its new key; an entry already under newPath is
                // replaced.
                sessions.put(newPath, node);
            }
        }
    }

    /**
     * Long-lived session handed to callers; it outlives backing sessions, which are swapped in and
     * out as the storage engine changes.
     */
    protected class NodeSessionDelegate implements DataNodeSession, Diagnosable {
        /**
         * configuration and dataType are kept to request a fresh backing session from each new
         * collector.
         */
        private final PropertySet configuration;
        private final DataType dataType;

        /**
         * Created lazily on the first attach; these observers are moved from one backing session
         * to the next.
         */
        private @Nullable Set<NodeSessionObserver> observers;

        private @Nullable DataNodeSession delegate;

        private QualifiedPath source;
        /**
         * Latest metadata and data point, kept even with no backing session so setDelegate can
         * replay them.
         */
        private MetadataPoint currentMetadata;
        private DataPoint<?> currentDataPoint;

        public NodeSessionDelegate(QualifiedPath source, DataType dataType, PropertySet configuration) {
            this.source = source;
            this.dataType = dataType;
            this.configuration = configuration;
            LOGGER_NODE.tracef("Created node session delegate for '%s'.", source);
        }

        @Override
        public synchronized CompletionStage<QualityCode> processDataChange(DataPoint<?> dataPoint) {
            LOGGER_NODE.tracef("DataPoint changed for '%s': '%s'. Delegate %s exist.", source, dataPoint, delegate != null ? "does" : "doesn't");
            NodeSessionUtilities.assertSourceMatches(source, dataPoint);
            // The point is cached before forwarding, so it is replayed if the backing session
            // changes later.
            currentDataPoint = dataPoint;
            return delegate == null ? CompletableFuture.completedFuture(NO_DELEGATE) : delegate.processDataChange(dataPoint);
        }

        @Override
        public synchronized CompletionStage<QualityCode> processSourceChange(SourceChangePoint sourceChange) {
            LOGGER_NODE.tracef("Source changed for '%s': %s. Delegate %s exist.", source, sourceChange, delegate != null ? "does" : "doesn't");
            NodeSessionUtilities.assertSourceMatches(source, sourceChange);
            // Reassigning first lets the map lookup use the old path; afterwards source becomes
            // the new path, or null when the source was retired.
            reassignNodePath(sourceChange);
            source = sourceChange.newSource();
            return delegate == null ? CompletableFuture.completedFuture(NO_DELEGATE) : delegate.processSourceChange(sourceChange);
        }

        @Override
        public synchronized CompletionStage<QualityCode> processMetadataChange(MetadataPoint metadata) {
            LOGGER_NODE.tracef("Metadata changed for %s: %s. Delegate %s exist.", source, metadata, delegate != null ? "does" : "doesn't");
            NodeSessionUtilities.assertSourceMatches(source, metadata);
            currentMetadata = metadata;
            return delegate == null ? CompletableFuture.completedFuture(NO_DELEGATE) : delegate.processMetadataChange(metadata);
        }

        /**
         * Only forwards; the cached metadata and data point are kept and still replayed by a later
         * setDelegate.
         */
        @Override
        public synchronized CompletionStage<QualityCode> reset() {
            LOGGER_NODE.tracef("Clearing data for %s. Delegate %s exist.", source, delegate != null ? "does" : "doesn't");
            return delegate == null ? CompletableFuture.completedFuture(NO_DELEGATE) : delegate.reset();
        }

        @Override
        public synchronized CompletionStage<QualityCode> retireNode() {
            LOGGER_NODE.tracef("Source '%s' has been retired. Delegate %s exist.", source, delegate != null ? "does" : "doesn't");
            return delegate == null ? CompletableFuture.completedFuture(NO_DELEGATE) : delegate.retireNode();
        }

        @Override
        public synchronized boolean attachObserver(NodeSessionObserver observer) {
            if (observers == null) {
                observers = new HashSet<>();
            }
            return observers.add(observer);
        }

        @Override
        public synchronized boolean detachObserver(NodeSessionObserver observer) {
            return observers != null && observers.remove(observer);
        }

        @Override
        public synchronized AvailabilityStatus getAvailabilityStatus() {
            return delegate == null ? AvailabilityStatus.UNAVAILABLE : delegate.getAvailabilityStatus();
        }


        /**
         * Order matters: the old session is detached and released first, observers attach before
         * the replay, and metadata is replayed before the data point. The stages returned by the
         * replay calls are not awaited.
         */
        public synchronized void setDelegate(DataNodeSession delegate) {
            closeDelegate();
            this.delegate = delegate;
            modifyObservers(DataNodeSession::attachObserver);
            if (currentMetadata != null) {
                delegate.processMetadataChange(currentMetadata);
            }
            if (currentDataPoint != null) {
                delegate.processDataChange(currentDataPoint);
            }

            LOGGER_NODE.debugf("Set delegate for '%s' to '%s'.", source, delegate);
        }

        /**
         * Observers are detached before release so the released session no longer holds them; the
         * field is then nulled so later calls answer NO_DELEGATE.
         */
        private synchronized void closeDelegate() {
            if (delegate != null) {
                modifyObservers(DataNodeSession::detachObserver);
                delegate.release();
                delegate = null;
            }
        }

        private synchronized void modifyObservers(BiConsumer<DataNodeSession, NodeSessionObserver> modifyFunction) {
            if (observers != null && delegate != null) {
                observers.forEach(observer -> modifyFunction.accept(delegate, observer));
            }
        }

        @Override
        public synchronized void release() {
            LOGGER_NODE.debugf("Closing delegate node session for %s", source);
            // Releases the session, then drops the map entry under the current source, if any.
            closeDelegate();
            // source is null after the node was retired, when reassignNodePath has already removed
            // its entry.
            if (source != null) {
                closeNode(source);
            }
        }

        @Override
        public synchronized void sampleDiagnostics(DiagnosticsSample sample) {
            // Three cases: no backing session is reported as an error, a diagnosable session
            // reports for itself, and any other session reports only its availability status.
            if (delegate == null) {
                sample.addMessage("No session", "The underlying history provider does not exist or does not support " +
                    "storage", DiagnosticsSample.DiagnosticLevel.ERROR);
            } else if (delegate instanceof Diagnosable diagnosable) {
                diagnosable.sampleDiagnostics(sample);
            } else {
                sample.addMessage("Session Status", delegate.getAvailabilityStatus().toString(), DiagnosticsSample.DiagnosticLevel.INFO);
            }
        }

    }
}
