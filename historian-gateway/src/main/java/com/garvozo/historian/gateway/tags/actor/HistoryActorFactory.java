/*
 * Builds history actors for tags whose configuration enables history, and groups them into shared
 * evaluation containers keyed by tag provider, history provider, sample mode and a mode parameter.
 * create asks getOrCreateContainer for a container. That method builds a Multikey and, holding the
 * containers monitor, creates the container on first use: it attaches a collector delegate
 * carrying the current storage engine, starts it, and records the delegate under the lower-cased
 * history provider name. Storage engine changes and profile renames are pushed to those recorded
 * delegates. maybeShutdownContainer removes a container once its actor count is zero. Every
 * container shares one lazily created worker pool and one single-thread scheduler.
 */
package com.garvozo.historian.gateway.tags.actor;

import com.google.common.base.Suppliers;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.historian.gateway.api.HistorianManager;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.historian.gateway.api.storage.realtime.CollectorId;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollectorDelegate;
import com.garvozo.historian.gateway.tags.actor.containers.AbstractEvaluationContainer;
import com.garvozo.historian.gateway.tags.actor.containers.ErroredContainer;
import com.garvozo.historian.gateway.tags.actor.containers.EvaluationContainer;
import com.garvozo.historian.gateway.tags.actor.containers.EvaluationContainerContext;
import com.garvozo.historian.gateway.tags.actor.containers.OnChangeEvaluationContainer;
import com.garvozo.historian.gateway.tags.actor.containers.PeriodicEvaluationContainer;
import com.garvozo.historian.gateway.tags.actor.containers.TagGroupEvaluationContainer;
import com.garvozo.historian.gateway.util.HistorianUtilities;
import com.garvozo.historian.gateway.util.MetadataFilter;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Creates actors that sample data and place it in a storage engine.
 */
public class HistoryActorFactory implements TagActorFactory, EvaluationContainerContext {

    public static final QualifiedValue CYCLE_EVALUATION = new BasicQualifiedValue(null);
    public static final LoggerEx LOGGER = TagLoggers.EXEC_ACTORS.createSubLogger("history");

    /**
     * Returned by getMonitoredProperties: data type, path, every history property and every
     * property MetadataFilter allows.
     */
    private static final Set<Property<?>> KEY_PROPS;
    static {
        KEY_PROPS = new HashSet<>();
        KEY_PROPS.add(WellKnownTagProps.DataType);
        KEY_PROPS.addAll(TagHistoryProps.VALUES);
        KEY_PROPS.add(WellKnownTagProps.Path);
        KEY_PROPS.addAll(MetadataFilter.ALLOWED_PROPS);
    }

    /**
     * Memoized and static, so the cached pool is built on the first get and then shared by every
     * container of every factory instance.
     */
    private static final Supplier<ExecutorService> SHARED_WORKER_POOL =
        Suppliers.memoize(() ->
            Executors.newCachedThreadPool(
                HistorianUtilities.createThreadFactory("tags-history-worker")
            )
        );
    /**
     * One scheduler thread serves all periodic and on-change containers; tag group containers are
     * not given it.
     */
    private static final Supplier<ScheduledExecutorService> SHARED_SCHEDULED_POOL =
        Suppliers.memoize(() ->
            Executors.newSingleThreadScheduledExecutor(
                HistorianUtilities.createThreadFactory("tags-history-scheduler")
            )
        );

    /**
     * A plain HashMap; every read and write in this class happens inside synchronized(containers),
     * including creation through computeIfAbsent.
     */
    private final Map<Multikey, EvaluationContainer> containers = new HashMap<>();
    /**
     * Keys are lower-cased history provider names, so storage and rename notifications match
     * regardless of case; guarded by the containers monitor, not its own.
     */
    @GuardedBy("containers")
    private final Multimap<String, DataCollectorDelegate> collectorsByProvider = ArrayListMultimap.create();

    private final HistorianManager manager;

    /**
     * Registers three property-name aliases in the global TagPropertyDirectory each time a factory
     * is constructed.
     */
    public HistoryActorFactory(HistorianManager manager) {
        this.manager = manager;
        TagPropertyDirectory.getInstance().registerAlias("PrimaryHistoryProvider", "historyProvider");
        TagPropertyDirectory.getInstance().registerAlias("HistoricalScanclass", "historyTagGroup");
        TagPropertyDirectory.getInstance().registerAlias("InterpolationMode", "historicalDeadbandStyle");
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.HISTORY;
    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        TagHistoryProps.register(model);
        // Only historians with an available storage engine are offered as providers.
        List<String> names =
            manager.getHistorianNames().stream()
                .filter(name -> manager.getStorageEngine(name).isPresent())
                .toList();
        model.setAllowedValues(TagHistoryProps.HistoryProvider, names);
    }

    @Override
    public void configureTagGroupModel(MutableConfigurationPropertyModel model) {
        TagHistoryProps.registerTagGroupProps(model);
    }

    @Override
    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    @Override
    public void startup(GatewayContext gwContext) {
        LOGGER.debug("Startup history actor factory.");
    }

    /**
     * Both pools are static, so this stops them for every factory instance; containers still in
     * the map are not shut down here.
     */
    @Override
    public void shutdown() {
        LOGGER.debug("Shutdown history actor factory.");

        SHARED_SCHEDULED_POOL.get().shutdown();
        SHARED_WORKER_POOL.get().shutdown();
    }

    @Override
    public boolean isApplicable(PropertySet config) {
        // A tag without the HistoryEnabled property gets no history actor.
        return config.getNonNull(TagHistoryProps.HistoryEnabled, false);
    }

    @Override
    public void addBrowseTraits(
        NodeDescription.NodeDescriptionBuilder desc,
        PropertySet config
    ) {
        desc.attributes(CommonTagAttributes.History);
    }

    /**
     * Atomic and array actors share the same container; a tag without a data type is treated as
     * Int4 and gets an atomic actor.
     */
    @Override
    public TagActor create(NodeContext context, PropertySet config) {
        QualifiedPath qualifiedPath = QualifiedPathUtils.fromTagPathNew(context.getPath());
        EvaluationContainer container = getOrCreateContainer(context, config);
        DataType dType = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
        return dType.isArray()
            ? new ArrayHistoryActor(container, qualifiedPath)
            : new AtomicHistoryActor(container, qualifiedPath);
    }

    /**
     * The delegate list is copied under the lock and notified outside it, so updateStorageEngine
     * runs without the monitor held. A delegate that ProviderDataCollectorDelegate.shutdown
     * removes meanwhile still receives this update. A null storage is passed through unchanged.
     */
    public void onStorageEngineChanged(String profile, @Nullable StorageEngine storage) {
        Stream<DataCollectorDelegate> sessions;
        synchronized (containers) {
           sessions = List.copyOf(collectorsByProvider.get(StringUtils.lowerCase(profile))).stream();
        }
        sessions.forEach(s -> s.updateStorageEngine(storage));
    }


    /**
     * Moves every delegate from the old lower-cased key to the new one; removeAll returns an empty
     * collection when the old name has none, and then nothing is added.
     */
    public void onProfileNameChanged(String oldProfile, String newProfile) {
        synchronized (containers) {
            Collection<DataCollectorDelegate> sessions = collectorsByProvider.removeAll(StringUtils.lowerCase(oldProfile));
            if (!sessions.isEmpty()) {
                collectorsByProvider.putAll(StringUtils.lowerCase(newProfile), sessions);
            }
        }
    }

    // see if there's an existing container we can add this atom to
    protected EvaluationContainer getOrCreateContainer(NodeContext context, PropertySet config) {
        // A missing provider becomes "", and an unknown provider leaves storageEngine null; the
        // storage lookup happens before the lock is taken.
        String historyProvider = config.getNonNull(TagHistoryProps.HistoryProvider, "");
        SampleMode mode = config.getNonNull(TagHistoryProps.HistorySampleMode, SampleMode.OnChange);
        StorageEngine storageEngine = manager.getStorageEngine(historyProvider).orElse(null);

        Multikey key;
        // Periodic and TagGroup keys have four parts, with the mode parameter at index 3, which
        // the create methods read back; OnChange and any other mode get a three-part key, so all
        // such tags of one provider pair share a container.
        switch(mode) {
            case Periodic:
                // The sample rate defaults to 0 and the unit to SEC; for a unit whose multiplier
                // is 1000, a rate of 5 gives 5000 ms, and every tag with that rate, provider pair
                // and mode shares one container.
                long evalTimeMS = config.getNonNull(TagHistoryProps.HistorySampleRateUnits, TimeUnits.SEC)
                    .getMilliMultiplier() * config.getNonNull(TagHistoryProps.HistorySampleRate, 0);
                key = new Multikey(context.getProviderContext().getName(), historyProvider, mode, evalTimeMS);
                break;
            case TagGroup:
                String grp = config.getNonNull(TagHistoryProps.HistoricalTagGroup, "");
                key = new Multikey(context.getProviderContext().getName(), historyProvider, mode, grp);
                break;
            case OnChange:
            default:
                key = new Multikey(context.getProviderContext().getName(), historyProvider, mode);
                break;
        }

        EvaluationContainer container;
        synchronized(containers) {
            // The result is cached even when it is an ErroredContainer, so later tags with the
            // same key reuse the errored container until maybeShutdownContainer removes it.
            container = containers.computeIfAbsent(key,
                k -> createContainer(context, historyProvider, storageEngine, mode, k)
            );
        }

        return container;
    }

    /**
     * Runs only inside the computeIfAbsent call above, so the containers monitor is held
     * throughout, including while the container starts.
     */
    @GuardedBy("containers")
    private EvaluationContainer createContainer(
        NodeContext context,
        String historyProvider,
        StorageEngine storageEngine,
        SampleMode mode,
        Multikey key
    ) {

        // With no provider, no delegate is created or registered.
        if (StringUtils.isBlank(historyProvider)) {
            LOGGER.warnf("[%s] History is enabled, but history provider is not defined.", context.getPath());

            return ErroredContainer.noProviderDefined(this, context.getProviderContext(), key);
        }

        EvaluationContainer container;
        switch(mode) {
            case Periodic:
                container = createPeriodicContainer(key, context);
                break;
            case TagGroup:
                container = createTagGroupContainer(key, context);
                break;
            case OnChange:
            default:
                container = createOnChangeContainer(key, context);
                break;
        }

        try {
            // The collector id takes the container's collection mode, so an ErroredContainer
            // returned by createTagGroupContainer also reaches this point and is started.
            CollectorId collectorId = CollectorId.random(container.getCollectionMode());

            ProviderDataCollectorDelegate delegateSession = new ProviderDataCollectorDelegate(collectorId, historyProvider);
            // The delegate gets its storage engine, possibly null, before container.start, so it
            // is set before the delegate goes to the container.
            delegateSession.updateStorageEngine(storageEngine);
            container.start(context, delegateSession);
            // Only registered after start succeeds; if anything above throws, the delegate never
            // receives storage notifications and an ErroredContainer is cached instead.
            collectorsByProvider.put((StringUtils.lowerCase(historyProvider)), delegateSession);

            LOGGER.debugf("Created new evaluation group '%s'", key);
            return container;
        } catch (Exception e) {
            LOGGER.errorf("Error instantiating history collection session for '%s'", key, e);
            return ErroredContainer.exceptionOnCreation(this, context.getProviderContext(), key, e.getMessage());
        }
    }

    private AbstractEvaluationContainer createPeriodicContainer(Multikey key, NodeContext context) {
        // Index 3 holds the boxed long put there by the Periodic branch of getOrCreateContainer.
        long evalTimeMS = (Long) key.getKeys()[3];

        return new PeriodicEvaluationContainer(
            this,
            context.getProviderContext(),
            SHARED_WORKER_POOL.get(),
            key,
            SHARED_SCHEDULED_POOL.get(),
            evalTimeMS
        );

    }

    private AbstractEvaluationContainer createTagGroupContainer(Multikey key, NodeContext context) {
        String grp = (String) key.getKeys()[3];
        if (StringUtils.isBlank(grp)) {
            // The warning is emitted only when debug logging is enabled; a blank group still
            // yields a cached ErroredContainer.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warnf("[%s] Tag Group mode selected for history, but tag group is not specified.", context.getPath());
            }

            return ErroredContainer.noTagGroupSpecified(this, context.getProviderContext(), key);
        }

        return new TagGroupEvaluationContainer(
            this,
            context.getProviderContext(),
            SHARED_WORKER_POOL.get(),
            key,
            grp
        );
    }

    private AbstractEvaluationContainer createOnChangeContainer(Multikey key, NodeContext context) {

        return new OnChangeEvaluationContainer(
            this,
            context.getProviderContext(),
            SHARED_WORKER_POOL.get(),
            key,
            SHARED_SCHEDULED_POOL.get()
        );
    }

    /**
     * Removes the container only when it has no actors left, and only after shutdown returns; if
     * shutdown throws, the container stays in the map under its key. An unknown key does nothing.
     */
    @Override
    public void maybeShutdownContainer(Multikey key) {
        synchronized (containers) {
            EvaluationContainer c = containers.get(key);
            if (c != null && c.getActorCount() == 0) {
                try {
                    c.shutdown();
                    containers.remove(key);

                    LOGGER.debugf("Shut down evaluation group '%s'", key);
                } catch (Exception e) {
                    LOGGER.errorf("Error shutting down evaluation group '%s'", key, e);
                }
            }
        }
    }

    /**
     * An inner class, so each delegate can reach its factory's map and monitor when it shuts down.
     */
    protected class ProviderDataCollectorDelegate extends DataCollectorDelegate {

        private final String provider;

        public ProviderDataCollectorDelegate(CollectorId collectorId, String provider) {
            super(collectorId);
            this.provider = provider;
        }

        @Override
        public CompletionStage<Void> shutdown() {
            // thenRun fires only if the superclass stage completes normally; values().remove drops
            // the first entry equal to this delegate, whichever provider key holds it.
            return super.shutdown()
                .thenRun(() -> {
                    synchronized (containers) {
                        collectorsByProvider.values().remove(this);
                    }
                });
        }
    }
}
