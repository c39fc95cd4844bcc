/*
 * Historizes a tag's values by passing them through a value compressor and a sampling-age manager,
 * then forwarding the survivors as atomic data points to a node session taken from the evaluation
 * container. `initialize` and `attemptConfiguration` both funnel into `configure`, which sets the
 * component data type, age manager and compressor, creates the session once, and sends a metadata
 * point. `processValue` then feeds each value or cycle marker through the compressor and age
 * manager, and `store` drops duplicate or out-of-order timestamps before submitting. The blocked
 * flag and `processingLock` gate every submission of source changes, metadata and data, while
 * `destroy` releases the session and leaves the actor blocked. `processValue` dereferences `comp`
 * and `maxAgeMgr`, so `configure` or `configureGroupSettings` has to set them first.
 */
package com.garvozo.historian.gateway.tags.actor;

import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.gateway.api.Status;
import com.garvozo.historian.gateway.api.storage.realtime.CollectionMode;
import com.garvozo.historian.gateway.api.storage.realtime.DataNodeSession;
import com.garvozo.historian.gateway.api.storage.realtime.NodeSessionObserver;
import com.garvozo.historian.gateway.tags.actor.compression.AnalogFanCompressor;
import com.garvozo.historian.gateway.tags.actor.compression.DeadbandCompressor;
import com.garvozo.historian.gateway.tags.actor.compression.NonCompressor;
import com.garvozo.historian.gateway.tags.actor.compression.ValueCompressor;
import com.garvozo.historian.gateway.tags.actor.containers.EvaluationContainer;
import com.garvozo.historian.gateway.util.MetadataFilter;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.logging.Level;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;

import java.time.Clock;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * The {@link HistoryActor} implementation for tags using the {@code atomic model}.
 *
 * @see HistoryActor
 */
public class AtomicHistoryActor implements HistoryActor, Diagnosable, NodeSessionObserver {

    /**
     * Supplies container settings, validity checks, the collection session and the collection
     * mode; the actor adds itself in initialize and removes itself in destroy.
     */
    private final EvaluationContainer container;
    /**
     * Stays null until configure or configureGroupSettings sets it; it is replaced only by a
     * manager that is not equal, so an equal new one leaves the current manager's state in place.
     */
    private SamplingAgeManager maxAgeMgr = null;
    /**
     * Set only by configureCompressor; processValue and getPendingOrFlush call it without a null
     * check.
     */
    private ValueCompressor comp = null;
    /**
     * Identifies the source in every session call and point; attemptConfiguration replaces it when
     * the path property changes.
     */
    private QualifiedPath path;
    /**
     * Holds the component type, so for an array type configuration it is the element type; it
     * feeds the compressor, the session and the stored metadata.
     */
    private DataType dtype;
    /**
     * Filled once by the first configure call; nothing shown here replaces or clears it, and
     * destroy only releases it.
     */
    private final AtomicReference<DataNodeSession> nodeSession = new AtomicReference<>();
    /**
     * Written under processingLock and read under it before any submission, so a reset in
     * onProcessingBlocked cannot interleave with sending data or metadata.
     */
    private final AtomicBoolean isProcessingBlocked = new AtomicBoolean();
    private final Object processingLock = new Object();

    // protection against pushing out of order values.
    private long lastStoredTS = 0;

    // stats
    private long storedCount = 0;

    public AtomicHistoryActor(EvaluationContainer container, QualifiedPath path) {
        this.path = path;
        this.container = container;
    }

    /**
     * Does nothing unless the current manager is time-based; the clock is reached through the
     * class, so setting it affects every TimeBasedAgeManager, not only this actor's.
     */
    public void maybeInstallTestClock(Clock clock) {
        if (maxAgeMgr instanceof SamplingAgeManager.TimeBasedAgeManager) {
            SamplingAgeManager.TimeBasedAgeManager.clock.set(clock);
        }
    }

    @Override
    public ActorClassification actorClassification() {
        return ActorClassification.HISTORY;
    }

    /**
     * A configuration that is not versioned counts every property as changed, so a plain property
     * set rebuilds the data type, age manager and compressor in one pass.
     */
    protected boolean hasChanged(PropertySet config, Property<?> prop) {
        return (!(config instanceof VersionedPropertySet vps) || vps.isModified(prop));
    }

    @Override
    public void initialize(NodeContext context, BoundPropertySet config) {
        // Registration with the container comes before configure, which reads the container's
        // settings and collection session.
        container.addActor(this);
        configure(config);
    }

    /**
     * Returns false when this actor declines the new configuration and true once it has applied it
     * through configure; each check looks only at modified properties.
     */
    @Override
    public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
        if (config.isModified(TagHistoryProps.HistoryEnabled)) {
            // A null enabled value is read as false, so clearing the property also rejects the
            // configuration.
            Boolean enabled = config.getNonNull(TagHistoryProps.HistoryEnabled, false);
            if (!enabled) {
                return false;
            }
        }

        // reject configurations where the history provider or the historical tag group has changed.
        if( config.isModified(TagHistoryProps.HistoryProvider) || config.isModified(TagHistoryProps.HistoricalTagGroup)) {
            return false;
        }

        // array data types are not historized.
        if (config.isModified(WellKnownTagProps.DataType)) {
            // A missing data type defaults to Int4, which is not an array and so passes this
            // check.
            DataType dt = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
            if (dt.isArray()) {
                return false;
            }
        }

        // The container can also veto the configuration before any state of this actor is touched.
        if (container.isInvalid(config)) {
            return false;
        }

        // if the tag has moved, we need to process a source change point.
        if (hasChanged(config, WellKnownTagProps.Path)) {
            QualifiedPath oldPath = path;
            // The new path is taken from the node context, not from the property set, and the
            // change point links the old and new paths.
            path = QualifiedPathUtils.fromTagPathNew(context.getPath());
            SourceChangePoint sourceChange = SourceChangePoint.update(oldPath, path);
            HistoryActorFactory.LOGGER.tracef("Path changed %s->%s", oldPath, path);

            // the source change is only forwarded while processing isn't blocked and a session exists.
            synchronized (processingLock) {
                // The session may not exist yet on this path, in which case the source change is
                // dropped rather than queued.
                DataNodeSession session = nodeSession.get();
                if (!isProcessingBlocked.get() && session != null) {
                    session.processSourceChange(sourceChange);
                }
            }
        }

        // configure will create a new MetadataPoint if needed.
        configure(config);
        return true;
    }

    @Override
    public void configureGroupSettings(TagGroup group) {
        // The group builds its own manager; equality keeps the existing manager and whatever state
        // it has gathered when nothing relevant differs.
        SamplingAgeManager newMgr = SamplingAgeManager.create(group);
        if (!newMgr.equals(maxAgeMgr)) {
            maxAgeMgr = newMgr;
            HistoryActorFactory.LOGGER.tracef("Max age manager configured based on tag group '%s': %s",
                group.getName(), maxAgeMgr);
        }
    }

    @Override
    public void onProcessingBlocked(boolean isBlocked) {
        // Holding the lock while flipping the flag and resetting means no processValue or store
        // call submits through a session that is being cleared.
        synchronized (processingLock) {
            isProcessingBlocked.set(isBlocked);
            if (isBlocked) {
                HistoryActorFactory.LOGGER.tracef("Processing blocked for source '%s'. Clearing session.", path);
                Optional.ofNullable(nodeSession.get()).ifPresent(DataNodeSession::reset);
            } else {
                HistoryActorFactory.LOGGER.tracef("Processing unblocked for source '%s'.", path);
            }
        }
    }

    /**
     * Applies the configuration, extended with the container settings when there are any.
     */
    protected void configure(PropertySet config) {
        // Container settings extend the tag's configuration, but only the age manager and
        // compressor read the extended set; session creation and metadata use the tag's own
        // config.
        PropertySet fullConfig = container.getContainerSettings() == null ? config
            : ExtendedPropertySet.extend(config, container.getContainerSettings());

        if (hasChanged(config, WellKnownTagProps.DataType)) {
            // For example, an array-of-float data type yields the float element type here.
            dtype = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4).getComponentDataType();
        }

        // Any changed age property rebuilds the manager from the extended set, keeping the old one
        // if the result is equal.
        if (TagHistoryProps.AGE_PROPERTIES.stream().filter((p) -> hasChanged(config, p)).findAny().isPresent()) {
            SamplingAgeManager newMgr = SamplingAgeManager.create(fullConfig);
            if (!newMgr.equals(maxAgeMgr)) {
                maxAgeMgr = newMgr;
            }
        }

        // the check needs to include engHigh/low since we might use it for deadband.
        Stream.of(
            WellKnownTagProps.DataType,
            TagHistoryProps.HistoricalDeadband,
            TagHistoryProps.HistoricalDeadbandMode,
            WellKnownTagProps.EngHigh,
            WellKnownTagProps.EngLow,
            TagHistoryProps.HistoricalDeadbandStyle
        ).filter(p -> hasChanged(config, p)).findAny().ifPresent((p) -> configureCompressor(fullConfig));

        // attach to a node session.
        DataNodeSession session = nodeSession.get();
        // The session is created only when none exists, using the path and dtype of that moment;
        // the actor registers as its observer to receive status and event callbacks.
        if (session == null) {
            session = container.getCollectionSession().createNodeSession(path, dtype, config);
            session.attachObserver(this);
            nodeSession.set(session);
        }

        // store the metadata point
        PropertySet metadataProps = calculateMetadataToStore(config);
        // The metadata point is built on every configure call and sent only while processing is
        // not blocked.
        MetadataPoint metadataPoint = MetadataPoint.from(metadataProps, path);
        synchronized (processingLock) {
            if (!isProcessingBlocked.get()) {
                session.processMetadataChange(metadataPoint);
            }
        }
        // Resetting to zero means the next stored value passes the order check even if its
        // timestamp is older than values stored before this configuration.
        lastStoredTS = 0;

        HistoryActorFactory.LOGGER.tracef("History actor configured, source=%s, compressor=%s, maxAge=%s",
            path, comp, maxAgeMgr);
    }

    protected PropertySet calculateMetadataToStore(PropertySet config) {
        // Only an explicit false skips full metadata; a null value falls through to the filtered
        // copy of every property.
        if (Boolean.FALSE.equals(config.getOrDefault(TagHistoryProps.IncludeMetadata))) {
            // only the deadband style and data type are sent, so the interpolation is still known.
            // The data type is the one values are stored as: an array tag's element type.
            InterpolationMode deadbandStyle = config.getOrDefault(TagHistoryProps.HistoricalDeadbandStyle);

            return PropertySet.builder()
                .set(TagHistoryProps.HistoricalDeadbandStyle, deadbandStyle)
                .set(WellKnownTagProps.DataType, dtype)
                .build();
        } else {
            // Each property is checked against the shared filter and is kept only if it passes.
            MetadataFilter filter = MetadataFilter.getInstance();
            BasicPropertySet.Builder builder = PropertySet.builder();
            for (PropertyValue propertyValue : config) {
                // Remove any non-supported props here, to be safe:
                Property property = propertyValue.getProperty();
                if (filter.passes(property)) {
                    // The stored data type is replaced by dtype, so array tags record their
                    // element type, matching the short metadata branch.
                    builder.set(PropertyValue.of(property, property.equals(WellKnownTagProps.DataType) ? dtype : propertyValue.getValue()));
                }
            }
            return builder.build();
        }
    }

    protected void configureCompressor(PropertySet config) {
        // A missing deadband defaults to 0.0001, so an unset value still compresses rather than
        // taking the zero branch.
        double deadband = config.getNonNull(TagHistoryProps.HistoricalDeadband, 0.0001);
        // Auto or other generic styles are resolved against the data type's class before choosing
        // a compressor.
        InterpolationMode dbStyle = config.getNonNull(TagHistoryProps.HistoricalDeadbandStyle,
            InterpolationMode.Auto).getConcreteMode(dtype.getTypeClass());
        // Deadband mode Off or a deadband of exactly 0 disables compression; the NonCompressor
        // still carries the resolved style.
        if (config.getNonNull(TagHistoryProps.HistoricalDeadbandMode, DeadbandMode.Absolute) == DeadbandMode.Off
            || deadband == 0) {
            comp = new NonCompressor(dbStyle);
        } else {
            // Analog styles get the fan compressor with the raw deadband; discrete styles get a
            // deadband compressor whose deadband comes from getDeadband.
            if (dbStyle.isAnalog(dtype.getTypeClass())) {
                comp = new AnalogFanCompressor(deadband, dtype);
            } else {
                comp = new DeadbandCompressor(getDeadband(config, deadband, dtype));
            }
        }
    }

    /**
     * Non-numeric types get no deadband; a mode that is set and not Absolute yields a percent
     * deadband over the engineering low and high; otherwise the deadband is absolute, with the
     * flag true for non-floating-point types, e.g. Int4 gives createAbsolute(d, true).
     */
    private Deadband getDeadband(PropertySet config, double deadband, DataType dtype) {
        DeadbandMode dbMode = config.getOrDefault(TagHistoryProps.HistoricalDeadbandMode);
        if (!dtype.isNumeric()) {
            return Deadband.NO_DEADBAND;
        } else if (dbMode != null && dbMode != DeadbandMode.Absolute) {
            return Deadband.createPercent(config.getOrDefault(WellKnownTagProps.EngLow),
                config.getOrDefault(WellKnownTagProps.EngHigh), deadband);
        } else {
            return Deadband.createAbsolute(deadband, !dtype.isFloatingPoint());
        }
    }

    protected boolean store(List<QualifiedValue> values) {
        // An empty list stores nothing and reports false, so the age manager is not marked.
        if (values.isEmpty()) {
            return false;
        }

        // remove any values with duplicate timestamps, and older values unless they are backfilled.
        Iterator<QualifiedValue> iterator = values.iterator();
        // Holds the last dropped value only so one example can be logged.
        QualifiedValue timeRemoved = null;
        long newMaxTime = lastStoredTS;
        while (iterator.hasNext()) {
            QualifiedValue value = iterator.next();
            long thisTime = value.getTimestamp().getTime();
            // With lastStoredTS at 1000, a value at 1000 is dropped, one at 900 is dropped unless
            // its quality is Good_Backfill, and one at 1100 is kept; only good-quality values
            // raise the new maximum, so a bad value at 1200 is kept yet leaves it at 1100.
            boolean shouldRemove = thisTime == lastStoredTS || (thisTime < lastStoredTS
                && !QualityCode.Good_Backfill.is(value.getQuality()));
            if (shouldRemove) {
                iterator.remove();
                timeRemoved = value;
            } else if (value.getQuality().isGood()) {
                newMaxTime = Math.max(thisTime, newMaxTime);
            }
        }

        if (timeRemoved != null) {
            HistoryActorFactory.LOGGER.tracef("[%s] Won't store- value timestamp equal or less than an already stored time. Last timestamp=%s [%s], current timestamp=%s [%s], value=%s",
                path, lastStoredTS, new Date(lastStoredTS), timeRemoved.getTimestamp().getTime(),
                timeRemoved.getTimestamp(), timeRemoved);
        }

        // if everything was a dupe, we don't want to store.
        if (!values.isEmpty()) {
            // The list is filtered in place, so the caller's list loses the dropped values as
            // well.
            lastStoredTS = newMaxTime;
            // Counts values that survived filtering, including any sent while no session exists.
            storedCount += values.size();
            DataNodeSession session = nodeSession.get();
            if (session != null) {
                // submit values to session.
                synchronized (processingLock) {
                    // Submission happens under the lock so it cannot interleave with a blocking
                    // reset or a metadata change.
                    values.stream()
                        .map((qualifiedValue) -> DataPointFactory.createAtomicPoint(qualifiedValue, path))
                        .forEach(session::processDataChange);
                }
            }
            // True means values passed the filter, even when no session received them.
            return true;
        }

        return false;
    }

    @Override
    public QualifiedValue processValue(QualifiedValue value) {
        // Any exception is logged at debug level and the value is still returned unchanged, so
        // history errors never alter or halt tag evaluation.
        try {
            List<QualifiedValue> toStore = null;
            synchronized (processingLock) {
                // A blocked actor passes the value through without touching the compressor or age
                // manager.
                if (isProcessingBlocked.get()) {
                    HistoryActorFactory.LOGGER.debugf("Processing is blocked due to license incompatibility or trial expiration. Will not process value. [path=%s: value=%s]",
                        path, value);
                    return value;
                }
                // The cycle marker is recognised by reference identity, not by equality.
                if (value == HistoryActorFactory.CYCLE_EVALUATION) {
                    // A cycle with no new value stores pending or flushed values when the age
                    // limit is reached, or on every cycle for uncompressed manual collection.
                    if (maxAgeMgr.markNoValuesAndCheckAge() || shouldFlushOnCycleEvaluation()) {
                        toStore = getPendingOrFlush();
                    }
                } else {
                    // The compressor returns the values that are ready to store, which may be
                    // empty while it holds a value back.
                    List<QualifiedValue> vals = comp.putValue(value);
                    HistoryActorFactory.LOGGER.tracef("Process value, raw = %s, result = %s", value, vals);
                    if (!vals.isEmpty()) {
                        // A positive result is the wait in milliseconds before values may be
                        // stored; in that case nothing from this call is passed to store.
                        long minMS = maxAgeMgr.checkMinAge(vals);
                        if (minMS <= 0) {
                            toStore = vals;
                        } else {
                            HistoryActorFactory.LOGGER.tracef("Values generated too quickly, will wait '%s' ms", minMS);
                        }
                    } else if (maxAgeMgr.markNoValuesAndCheckAge()) {
                        toStore = getPendingOrFlush();
                    }
                }
            }
            // Store runs outside this lock and takes it itself to submit; on success the age
            // manager learns the newest good timestamp.
            if (toStore != null && store(toStore)) {
                maxAgeMgr.markValuesStored(new Date(lastStoredTS));
            }
        } catch (Exception e) {
            HistoryActorFactory.LOGGER.debugf("[%s] Error storing tag value.", path, e);
        }
        return value;
    }

    /**
     * Values the age manager holds take priority; only when none are pending is the compressor
     * flushed.
     */
    private List<QualifiedValue> getPendingOrFlush() {
        List<QualifiedValue> ret;
        synchronized (processingLock) {
            ret = maxAgeMgr.getAndClearPending();
            if (ret.isEmpty()) {
                ret = comp.flush();
            }
        }
        return ret;
    }

    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {
        // Deletion retires the node in the session before release, while any other shutdown only
        // releases it.
        DataNodeSession session = nodeSession.get();
        if (session != null) {
            if (reason == ShutdownReason.Deleted) {
                session.retireNode();
            }
            session.release();
        }
        if (container != null) {
            container.removeActor(this);
        }
        // Setting the flag last makes any later processValue call return at once instead of using
        // the released session.
        isProcessingBlocked.set(true);
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        // The count reported is storedCount, the number of values that passed timestamp filtering.
        sample.addInfo("Is Historical", Boolean.TRUE.toString());
        DiagnosticsSample history = sample.getSubSample("History");
        history.addInfo("Observed Value Count (since startup)", storedCount);

        // The age manager and compressor add sub-samples only when they implement diagnostics
        // themselves.
        if (maxAgeMgr instanceof Diagnosable maxAgeDiagnosable) {
            maxAgeDiagnosable.sampleDiagnostics(history.getSubSample("Min/Max Age"));
        }
        if (comp instanceof Diagnosable compDiagnosable) {
            compDiagnosable.sampleDiagnostics(history.getSubSample("Deadband"));
        }

        DataNodeSession session = nodeSession.get();
        if (session == null) {
            // A missing session is reported as an error, since configure normally creates one.
            history.addMessage("Session", "No session defined.", DiagnosticsSample.DiagnosticLevel.ERROR);
        } else if (session instanceof Diagnosable sessionDiagnosable) {
            sessionDiagnosable.sampleDiagnostics(history);
        }

        // The blocked state is reported as a warning alongside whatever session details were
        // added.
        if (isProcessingBlocked.get()) {
            history.addMessage("Processing Blocked", "Processing is blocked due to incompatible license or trial expiration.",
                DiagnosticsSample.DiagnosticLevel.WARN);
        }
    }

    @Override
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
        // Marks the node as historical in browse results.
        desc.attributes(new NodeAttribute[]{CommonTagAttributes.History});
    }

    @Override
    public void storageStatusChanged(Status newStatus) {
        HistoryActorFactory.LOGGER.debugf("(source=%s) Storage status changed to %s", path, newStatus);
    }

    @Override
    public void report(Level level, String message, Object data) {
        HistoryActorFactory.LOGGER.debugf("(source=%s) Session event: Level=%s, Message=%s, Data=%s", path, level, message, data);
    }

    /**
     * A NonCompressor holds nothing back, so on manual collection the cycle marker is what pushes
     * stored values out.
     */
    private boolean shouldFlushOnCycleEvaluation() {
        // only flush on cycle evaluation if we are using a NonCompressor with a MANUAL collection mode.
        return comp instanceof NonCompressor && container.getCollectionMode() == CollectionMode.MANUAL;
    }


}
