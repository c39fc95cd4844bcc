/*
 * Base for containers that group history actors under one key, share one collection session and
 * track whether the license allows storing. start registers with the license and sets a blocked
 * flag that is pushed to each actor when it is added and on every license change; shutdown drops
 * the session, unregisters and leaves processing blocked. The actor list is guarded by its own
 * monitor, and removing the last actor asks the container context to consider shutting this
 * container down.
 */
package com.garvozo.historian.gateway.tags.actor.containers;

import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.license.HistorianLicense;
import com.garvozo.historian.gateway.tags.actor.HistoryActor;
import com.garvozo.historian.gateway.tags.actor.HistoryActorFactory;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractEvaluationContainer implements EvaluationContainer {
    private final LoggerEx logger;
    private final List<HistoryActor> actors = new ArrayList<>();
    /**
     * True when the license cannot store; false until start sets it.
     */
    private final AtomicBoolean isProcessingBlocked = new AtomicBoolean();
    private final Multikey key;
    private final ProviderContext provContext;
    private final EvaluationContainerContext containerContext;
    private final HistorianLicense license;

    protected DataCollector session;

    protected AbstractEvaluationContainer(EvaluationContainerContext containerContext, ProviderContext context, Multikey key) {
        this.key = key;
        this.containerContext = containerContext;
        this.provContext = context;
        license = HistorianLicense.getOrCreate(context.getGatewayContext());
        logger = HistoryActorFactory.LOGGER.createSubLogger("container");
    }

    public LoggerEx getLogger() {
        return logger;
    }

    @Override
    public ProviderContext getProviderContext() {
        return provContext;
    }

    public List<HistoryActor> getActors() {
        // return a copy
        synchronized (actors) {
            // The copy is taken under the lock, so callers can iterate it while actors are added
            // or removed.
            return new ArrayList<>(actors);
        }
    }

    public Multikey getKey() {
        return key;
    }

    @Override
    public int getActorCount() {
        synchronized (actors) {
            return actors.size();
        }
    }

    public String getTagProvider() {
        // The key's first element is the tag provider and its second the historical provider; both
        // are cast to String.
        return (String) key.getKeys()[0];
    }

    public String getHistoricalProvider() {
        return (String) key.getKeys()[1];
    }

    @Override
    public PropertySet getContainerSettings() {
        // Null means this container has no settings of its own.
        return null;
    }

    @Override
    public abstract boolean isInvalid(PropertySet config);

    @Override
    public DataCollector getCollectionSession() {
        return session;
    }

    @Override
    public void start(NodeContext nodeContext, DataCollector session) {
        this.session = session;
        license.addListener(this);
        // Registered before the flag is read, so a license change arriving after the listener is
        // added is not missed.
        isProcessingBlocked.set(!license.canStore());
    }

    @Override
    public void shutdown() {
        if (session != null) {
            session.shutdown();
            session = null;
        }

        license.removeListener(this);
        // Stays true after shutdown, so any actor added later is told processing is blocked.
        isProcessingBlocked.set(true);
    }

    @Override
    public void addActor(HistoryActor actor) {
        synchronized(actors) {
            actors.add(actor);
            // Done inside the lock that licenseStateUpdated also takes, so each new actor gets the
            // current state either here or from the next license update.
            actor.onProcessingBlocked(isProcessingBlocked.get());
        }
    }

    @Override
    public void removeActor(HistoryActor actor) {
        boolean maybeShutdown;
        synchronized (actors) {
            actors.remove(actor);
            maybeShutdown = actors.isEmpty();
        }
        // Called outside the lock on actors, after the list was seen empty.
        if (maybeShutdown) {
            containerContext.maybeShutdownContainer(key);
        }
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        isProcessingBlocked.set(!license.canStore());
        synchronized (actors) {
            actors.forEach(actor -> actor.onProcessingBlocked(isProcessingBlocked.get()));
        }
    }
}
