/*
 * Container for tags whose history sample mode is OnChange. It reports STREAMING collection, and
 * processCollection is emptied, so a pass triggered through run only feeds the actors a cycle
 * evaluation and asks the session for no collection. Its period is fixed at 500 ms and handed to
 * the periodic superclass.
 */
package com.garvozo.historian.gateway.tags.actor.containers;

import com.garvozo.historian.gateway.api.storage.realtime.CollectionMode;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class OnChangeEvaluationContainer extends PeriodicEvaluationContainer {

    private static final long EXEC_RATE = 500; // ms

    public OnChangeEvaluationContainer(EvaluationContainerContext evalContext,
                                       ProviderContext context,
                                       ExecutorService executor,
                                       Multikey key,
                                       ScheduledExecutorService scheduler) {
        super(evalContext, context, executor, key, scheduler, EXEC_RATE);
    }

    @Override
    public boolean isInvalid(PropertySet config) {
        // Invalid as soon as the configured sample mode is anything other than OnChange.
        return (SampleMode.OnChange != config.getOrDefault(TagHistoryProps.HistorySampleMode));
    }

    @Override
    public CollectionMode getCollectionMode() {
        return CollectionMode.STREAMING;
    }

    @Override
    protected void processCollection() {
        // intentional no-op
    }
}
