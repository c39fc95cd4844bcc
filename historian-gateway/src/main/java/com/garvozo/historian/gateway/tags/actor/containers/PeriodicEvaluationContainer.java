/*
 * Runs a history evaluation container on a fixed delay. start hands the container itself, as a
 * Runnable, to the shared scheduler, using timeMS as both the first delay and the gap between
 * runs, and shutdown cancels that schedule. The period is fixed at construction. isInvalid
 * recomputes the period from new tag history settings and reports a mismatch when it differs or
 * when the sample mode is no longer periodic.
 */
package com.garvozo.historian.gateway.tags.actor.containers;

import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeriodicEvaluationContainer extends DelayedEvaluationContainer {
    private final long timeMS;
    private final ScheduledExecutorService scheduler;
    private Future<?> schedulerFuture = null;

    public PeriodicEvaluationContainer(EvaluationContainerContext evalContext, ProviderContext context, ExecutorService executor,
                                       Multikey key, ScheduledExecutorService scheduler, long evalTimeMS) {
        super(evalContext, context, executor, key);
        this.scheduler = scheduler;
        this.timeMS = evalTimeMS;
    }

    @Override
    public boolean isInvalid(PropertySet config) {
        long newEvalTimeMs = calculateNewEvalTime(config);
        return !isSampleModePeriodic(config) || newEvalTimeMs != timeMS;
    }

    @Override
    public void start(NodeContext nc, DataCollector session) {
        super.start(nc, session);

        Objects.requireNonNull(scheduler, "Scheduler must not be null");

        // A period of zero or less schedules nothing, so schedulerFuture stays null and shutdown
        // skips the cancel.
        if (timeMS > 0) {
            // With a fixed delay, each run starts timeMS after the previous one ends, so slow runs
            // never overlap; the first run also waits timeMS.
            schedulerFuture = scheduler.scheduleWithFixedDelay(
                    this,
                    timeMS,
                    timeMS,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();

        if (schedulerFuture != null) {
            // Passing false lets a run already in progress finish, and clearing the field makes a
            // repeated shutdown skip the cancel.
            schedulerFuture.cancel(false);
            schedulerFuture = null;
        }
    }

    private long calculateNewEvalTime(PropertySet config) {
        TimeUnits units = config.getNonNull(TagHistoryProps.HistorySampleRateUnits, TimeUnits.SEC);
        int sampleRate = config.getNonNull(TagHistoryProps.HistorySampleRate, 0);
        // For example, rate 5 with a multiplier of 1000 gives 5000 ms; missing settings fall back
        // to rate 0 in seconds, which gives 0.
        return sampleRate * units.getMilliMultiplier();
    }

    private boolean isSampleModePeriodic(PropertySet config) {
        return SampleMode.Periodic == config.getOrDefault(TagHistoryProps.HistorySampleMode);
    }
}
