/*
 * Records history for an array-typed tag by keeping one AtomicHistoryActor per array element, each
 * addressed by the tag path with an index appended. It registers itself with an outer evaluation
 * container and also acts as the container for its element actors, forwarding collection mode,
 * session, settings and provider context upward. A license listener keeps a shared blocked flag
 * current and pushes it to every element, and new elements receive the flag when they are created.
 * initialize must run before any element is created, because createEvaluator uses the context and
 * configuration it stores.
 */
package com.garvozo.historian.gateway.tags.actor;

import com.garvozo.historian.gateway.api.storage.realtime.CollectionMode;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.license.HistorianLicense;
import com.garvozo.historian.gateway.tags.actor.containers.EvaluationContainer;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.tags.actors.ArrayEvaluator;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.util.concurrent.atomic.AtomicBoolean;

public class ArrayHistoryActor extends ArrayEvaluator<HistoryActor> implements HistoryActor, Diagnosable,
    EvaluationContainer {

    /**
     * True when storage must stop. It is set from the license in start and on license updates,
     * forced to true by shutdown, and read whenever an element is created.
     */
    private final AtomicBoolean isProcessingBlocked = new AtomicBoolean();

    private final HistorianLicense license;
    private final EvaluationContainer container;
    private final QualifiedPath rootPath;
    /**
     * Both this field and context are set only by initialize and handed to every element actor, so
     * both are null until then.
     */
    private BoundPropertySet configuration;
    private NodeContext context;

    public ArrayHistoryActor(EvaluationContainer container, QualifiedPath rootPath) {
        this.container = container;
        this.rootPath = rootPath;
        this.license = HistorianLicense.getOrCreate(container.getProviderContext().getGatewayContext());
    }

    @Override
    public CollectionMode getCollectionMode() {
        return container.getCollectionMode();
    }

    @Override
    public DataCollector getCollectionSession() {
        return container.getCollectionSession();
    }

    @Override
    public void start(NodeContext nc, DataCollector session) throws Exception {
        // Registers for license events before reading canStore. If the license changes right after
        // the read, licenseStateUpdated still sets the flag from the newer state.
        license.addListener(this);
        isProcessingBlocked.set(!license.canStore());
    }

    @Override
    public void shutdown() throws Exception {
        license.removeListener(this);
        // Once the listener is removed, no license event can reset this, so the flag stays
        // blocked.
        isProcessingBlocked.set(true);
    }

    @Override
    public int getActorCount() {
        // Counts element actors, not this wrapper.
        return getEvaluatorCount();
    }

    public ActorClassification actorClassification() {
        return ActorClassification.HISTORY;
    }

    protected LoggerEx getLogger() {
        return HistoryActorFactory.LOGGER;
    }

    public void initialize(NodeContext context, BoundPropertySet configuration) {
        this.context = context;
        this.configuration = configuration;

        // Registers with the outer container only after storing context and configuration, because
        // elements created later read both.
        container.addActor(this);
    }

    @Override
    public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
        // Validate prerequisites
        if (!config.getNonNull(TagHistoryProps.HistoryEnabled, false))
            return false;
        // Each false return rejects the config before any element is touched, so existing elements
        // keep running unchanged on a rejected update.
        if (!config.getNonNull(WellKnownTagProps.DataType, DataType.Int4).isArray())
            return false;
        if (container.isInvalid(config))
            return false;

        // Recreate evaluators whose path changed or that reject the new configuration
        var pathChanged = config.isModified(WellKnownTagProps.Path);
        forEachEvaluator((evaluator, index) -> {
            // When the path changed, every element is replaced; otherwise only elements whose own
            // attemptConfiguration returns false are replaced. The old element is destroyed as
            // Deleted for a path change and as Normal otherwise. Its replacement is built through
            // createEvaluator, so it gets the current configuration and blocked flag.
            if (pathChanged || !evaluator.attemptConfiguration(context, config)) {
                evaluator.destroy(context, pathChanged ? ShutdownReason.Deleted : ShutdownReason.Normal);
                evaluators.set(index, createEvaluator(index));
            }
        });

        return true;
    }

    protected QualifiedPath getPath(int index) {
        // For example, a tag component "Speeds" at index 3 gives "Speeds[3]", which replaces the
        // tag component of rootPath to name that element.
        var tagPath = rootPath.getPathComponent("tag") + "[" + index + "]";
        return rootPath.replace("tag", tagPath);
    }

    @Override
    protected HistoryActor createEvaluator(int index) {
        var actor = new AtomicHistoryActor(this, getPath(index));
        actor.initialize(context, configuration);
        // A new element copies the current flag because it missed any earlier licenseStateUpdated
        // calls.
        actor.onProcessingBlocked(isProcessingBlocked.get());
        return actor;
    }

    @Override
    protected void destroyEvaluator(HistoryActor evaluator, int index) {
        // Elements the base class discards are always destroyed with reason Deleted, whatever
        // caused the removal.
        evaluator.destroy(context, ShutdownReason.Deleted);
    }

    @Override
    public QualifiedValue processValue(QualifiedValue value) {
        // Returns the input unchanged, so recording history does not alter the value passed along.
        evaluate(value);
        return value;
    }

    @Override
    public void evaluate(QualifiedValue value) {
        // The cycle sentinel is matched by identity and sent as is to every existing element,
        // bypassing the base class's handling of array values.
        if (value == HistoryActorFactory.CYCLE_EVALUATION) {
            forEachEvaluator((evaluator, index) -> evaluate(evaluator, index, value));
            return;
        }

        super.evaluate(value);
    }

    @Override
    protected void evaluate(HistoryActor evaluator, int index, QualifiedValue arrayValue) {
        // The element receives the value passed here unchanged; no element is extracted at this
        // level.
        evaluator.processValue(arrayValue);
    }

    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {
        // Elements are destroyed with the caller's reason before this actor leaves the outer
        // container.
        forEachEvaluator((evaluator, index) -> evaluator.destroy(context, reason));
        container.removeActor(this);
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Is Historical", Boolean.TRUE.toString());
    }

    @Override
    public void addActor(HistoryActor actor) {}

    @Override
    public void removeActor(HistoryActor actor) {}

    @Override
    public PropertySet getContainerSettings() {
        return container.getContainerSettings();
    }

    @Override
    public ProviderContext getProviderContext() {
        return container.getProviderContext();
    }

    @Override
    public boolean isInvalid(PropertySet config) {
        // Always false because attemptConfiguration has already checked the outer container's
        // isInvalid before any element reconfigures.
        return false;
    }

    @Override
    public void configureGroupSettings(TagGroup group) {
        forEachEvaluator((evaluator, index) -> evaluator.configureGroupSettings(group));
    }

    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
        desc.attributes(new NodeAttribute[]{CommonTagAttributes.History});
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        // Recomputed from canStore rather than from the event, and then the same value is sent to
        // every existing element.
        isProcessingBlocked.set(!license.canStore());
        forEachEvaluator((evaluator, index) -> evaluator.onProcessingBlocked(isProcessingBlocked.get()));
    }
}
