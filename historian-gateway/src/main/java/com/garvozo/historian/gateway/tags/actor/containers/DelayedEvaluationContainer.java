/*
 * Container whose run() hands a processing pass to an executor instead of doing the work on the
 * calling thread. Each pass, under processingLock, feeds every actor a cycle evaluation and then
 * asks the collection session to run a collection described by the overridable set name, rate,
 * origin and heartbeat hooks. Only the latest future is kept: a new submit cancels an unfinished
 * older one without interrupting it, and shutdown sets a stop flag under the same lock so no pass
 * does work afterwards.
 */
package com.garvozo.historian.gateway.tags.actor.containers;

import com.garvozo.historian.gateway.api.storage.realtime.CollectionContext;
import com.garvozo.historian.gateway.api.storage.realtime.CollectionMode;
import com.garvozo.historian.gateway.api.storage.realtime.ValueOrigin;
import com.garvozo.historian.gateway.tags.actor.HistoryActorFactory;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

public abstract class DelayedEvaluationContainer extends AbstractEvaluationContainer implements Runnable {

    protected final ExecutorService executor;
    protected final AtomicReference<Future<?>> executorFuture = new AtomicReference<>();
    protected final Object processingLock = new Object();
    private boolean processingStopped;

    protected DelayedEvaluationContainer(EvaluationContainerContext evalContext,
                                         ProviderContext context,
                                         ExecutorService executor,
                                         Multikey key) {
        super(evalContext, context, key);
        this.executor = executor;
    }

    /**
     * Defaults subclasses can override: the set name, a rate of -1, no empty sets and source
     * values.
     */
    protected String getSetName() {
        return "_exempt_";
    }

    protected int getSetRate() {
        return -1;
    }

    protected boolean sendEmptySets() {
        return false;
    }

    protected ValueOrigin getValueOrigin() {
        return ValueOrigin.SOURCE_VALUE;
    }

    @Override
    public CollectionMode getCollectionMode() {
        return CollectionMode.MANUAL;
    }

    @Override
    public void run() {
        // Submits first and then swaps the future, so a still-pending earlier pass is cancelled.
        Future<?> newFuture = executor.submit(this::process);
        replaceFuture(newFuture);
    }

    @Override
    public void shutdown() {
        synchronized (processingLock) {
            // Set under processingLock, so a pass already running finishes before shutdown goes
            // on, and any pass still queued returns at once.
            processingStopped = true;
        }
        super.shutdown();
        replaceFuture(null);
    }

    private void process() {
        synchronized (processingLock) {
            if (processingStopped) {
                return;
            }
            getLogger().tracef("Processing scanned group [histProv=%s, tagProv=%s, containerSet=%s, containerRate=%s]",
                    getHistoricalProvider(), getTagProvider(), getSetName(), getSetRate());

            // getActors gives a copy, so actors may be added or removed while this loop runs.
            getActors().forEach(a -> a.processValue(HistoryActorFactory.CYCLE_EVALUATION));

            processCollection();

            // Clears the stored future only if it has already completed; a pending one is kept so
            // replaceFuture can still cancel it.
            executorFuture.updateAndGet(f -> f != null && f.isDone() ? null : f);
        }
    }

    protected void processCollection() {
        // With the default rate of -1 the interval is Duration.ofMillis(-1), a negative duration.
        CollectionContext context = CollectionContext.builder()
                .collectionId(getSetName())
                .collectionSource(getTagProvider())
                .valueOrigin(getValueOrigin())
                .collectionInterval(Duration.ofMillis(getSetRate()))
                .isHeartbeat(sendEmptySets())
                .build();
        getCollectionSession().executeDataCollection(context);
    }


    private void replaceFuture(@Nullable Future<?> newFuture) {
        Future<?> oldFuture = executorFuture.getAndSet(newFuture);
        if (oldFuture != null && !oldFuture.isDone()) {
            // cancel(false) stops only a pass that has not started; a running pass is not
            // interrupted.
            oldFuture.cancel(false);
        }
    }
}
