/*
 * Contract for a container that groups history actors, owns a data collection session and reacts
 * to license changes through the listener it extends. start and shutdown default to doing nothing
 * and may throw; every other method must be implemented.
 */
package com.garvozo.historian.gateway.tags.actor.containers;

import com.garvozo.historian.gateway.api.storage.realtime.CollectionMode;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.tags.actor.HistoryActor;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

public interface EvaluationContainer extends LicenseStateUpdateListener {

    ProviderContext getProviderContext();

    CollectionMode getCollectionMode();

    default void start(NodeContext nc, DataCollector session) throws Exception {}

    default void shutdown() throws Exception {}

    DataCollector getCollectionSession();

    int getActorCount();

    void addActor(HistoryActor actor);

    void removeActor(HistoryActor actor);

    /**
     * Reports whether the given config no longer fits this container.
     */
    boolean isInvalid(PropertySet config);

    PropertySet getContainerSettings();
}
