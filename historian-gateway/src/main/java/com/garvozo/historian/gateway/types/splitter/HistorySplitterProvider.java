/*
 * Acts as one history provider that stores every write to two other historians and sends each read
 * to one of them. Tag history reaches the store-and-forward sink registered in startup and is
 * written to the primary, while the secondary gets copies. Browse, query, density and annotation
 * reads call selectHistorian, which weighs each historian's availability and the optional age
 * limit, then rewrite the histprov part of each path to the chosen historian's name. Annotations
 * are written to both historians with one shared storage id. The isNoneHistorian and
 * isSameHistorian flags set by validateConnections turn off data storage and make getStatus report
 * errored.
 */
package com.garvozo.historian.gateway.types.splitter;

import com.garvozo.historian.gateway.HistorianGatewayHook;
import com.garvozo.historian.gateway.HistorianManagerImpl;
import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.historian.gateway.legacy.LegacyTagHistoryProviderAdapter;
import com.garvozo.historian.gateway.types.splitter.config.HistorySplitterSettings;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.historian.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.BatchWriter;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractSink;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.storeforward.sinks.info.SinkStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

public class HistorySplitterProvider extends LegacyTagHistoryProviderAdapter<HistorySplitterSettings> implements AnnotationStorageProvider {
    private final HistorianManagerImpl historianManager;
    private final InternalDataSink sink;
    private final LoggerEx log;
    private final String primaryHistorian;
    private final String secondaryHistorian;
    /**
     * Set by validateConnections only when both names are present; when true, storeData discards
     * every batch.
     */
    private boolean isSameHistorian = false;
    /**
     * True when either historian name is null; this also stops storeData and forces getStatus to
     * errored.
     */
    private boolean isNoneHistorian = false;
    private final HistorySplitterSettings settings;
    private final String name;
    /**
     * Stays null when the query limit is disabled or converts to a negative value; otherwise it is
     * the start-time age in milliseconds beyond which selectHistorian prefers the secondary.
     */
    private Long timeLimitMS;

    public HistorySplitterProvider(GatewayContext context, String name, HistorySplitterSettings settings) {
        super(context, name);
        this.name = name;
        this.settings = settings;

        log = LoggerEx
            .newBuilder()
            .mdcContext(new Object[]{"historian-name", name})
            .build("historian.splitter");
        this.primaryHistorian = settings.getPrimaryHistorian();
        this.secondaryHistorian = settings.getSecondaryHistorian();
        historianManager = HistorianGatewayHook.get(context).getHistorianManager();

        // The comparison ignores case. It runs before validateConnections, so it tolerates unset
        // names.
        if (name.equalsIgnoreCase(primaryHistorian) || name.equalsIgnoreCase(secondaryHistorian)) {
            throw new IllegalArgumentException(String.format("History Splitter cannot contain historian with same name as splitter [%s]", name));
        }

        // Needs primaryHistorian and secondaryHistorian to be assigned first, because it derives
        // both flags from them.
        validateConnections();

        if (settings.getQueryLimit().getEnabled()) {
            // The configured size is turned into a double and converted with its units, so a size
            // of 2 in hours would give 7,200,000 milliseconds.
            long time = TimeUnits.toMillis(TypeUtilities.toDouble(settings.getQueryLimit().getSize()), settings.getQueryLimit().getUnits());

            // Zero is accepted and means any past start date is too old; a negative value leaves
            // timeLimitMS null, which turns age-based routing off.
            if(time >= 0) {
                timeLimitMS = time;
            }
        }

        // The storage key is built from the splitter's own name, so store-and-forward data
        // addressed to this provider reaches this sink.
        sink = new InternalDataSink(context, StorageKey.repeated(name));
    }

    public void validateConnections() {
        // Only null counts as missing here; blank names pass this check, but storeAnnotations
        // skips them separately.
        isNoneHistorian = (primaryHistorian == null || secondaryHistorian == null);
        if (isNoneHistorian) {
            log.error("No historians specified. No data will be stored.");
        } else {
            // Uses case-sensitive equals, unlike the case-insensitive check against the splitter's
            // name in the constructor.
            isSameHistorian = primaryHistorian.equals(secondaryHistorian);
            if (isSameHistorian) {
                log.error("Same provider specified for both historians. No data will be stored.");
            }
        }
    }

    public void startup() {
        try {
            // Registration lets store-and-forward deliver tag history to the sink's writer; a
            // failure is logged and the provider keeps running without storage.
            context.getStoreAndForwardManager().registerSink(sink);
        } catch (Exception e) {
            log.error("Error starting history splitter provider.", e);
        }
    }

    public void shutdown() {
        try {
            context.getStoreAndForwardManager().unregisterSink(sink);
        } catch (Exception e) {
            log.error("Error stopping history splitter provider.", e);
        }
        // Drops the bridge instance stored under this splitter's name once the sink is gone.
        TagHistoryStorageEngineBridge.removeInstance(getName());
    }

    public String getName() {
        return name;
    }

    @Override
    public HistorySplitterSettings getSettings() {
        return settings;
    }

    public boolean isAvailable() {
        // True when at least one historian is up, so the sink still reports itself accepting while
        // the other is down.
        return isAvailable(primaryHistorian) || isAvailable(secondaryHistorian);
    }

    protected boolean isAvailable(String name) {
        ProfileStatus status = context.getTagHistoryManager().getStatus(name);
        // A historian name with no status at all, including an unset one, counts as unavailable.
        return (status != null && status.getState() == ProfileStatus.State.Good);
    }

    protected List<QualifiedPath> adjustQualifiedPathsToConnection(List<QualifiedPath> paths, String connection) {
        // Null or empty input gives an empty list; null paths are removed after mapping, so the
        // result can be shorter than the input.
        if (paths == null || paths.isEmpty()) return Collections.emptyList();
        return paths
            .stream()
            .map(path -> adjustQPToConnection(path, connection))
            .filter(Objects::nonNull)
            .toList();
    }

    protected QualifiedPath adjustQPToConnection(QualifiedPath path, String connection) {
        return (path == null)
            ? null
            : path.replace("histprov", connection);
    }

    protected List<Annotation> adjustAnnotationToConnection(List<Annotation> annotations, String connection) {
        if(annotations != null) {
            // A null list returns an empty list. Each annotation is rebuilt, and a clone of its
            // path goes to the rewrite, so the caller's annotation objects are not passed on.
            return annotations
                .stream()
                .map(ann -> Annotation
                    .newBuilder()
                    .copy(ann)
                    .path(adjustQPToConnection(ann.getPath().clone(), connection))
                    .build()
                ).toList();
        }
        return Collections.emptyList();
    }

    protected TagHistoryQueryInterface getProvider(String name) {
        return historianManager.getQueryInterface(name);
    }

    /**
     * When exactly one historian is up, that one wins whatever the start date. When both are up or
     * both are down, the age rule applies: with a one-day limit, a start three days back goes to
     * the secondary and a start one hour back goes to the primary.
     */
    protected String selectHistorian(Date start) {
        boolean aOk = isAvailable(primaryHistorian);
        boolean bOk = isAvailable(secondaryHistorian);

        if (aOk != bOk) {
            log.debugf("Will use the %s historian, as the other historian is not currently available.", aOk ? "primary" : "secondary");
            return aOk
                ? primaryHistorian
                : secondaryHistorian;
        }

        // if a time limit is set and was exceeded. Start on the secondary historian.
        if(timeLimitMS != null && start != null && (System.currentTimeMillis() - start.getTime()) > timeLimitMS) {
            log.debugf("Will use secondary historian: %s, %s>%s", timeLimitMS, System.currentTimeMillis() - start.getTime(), timeLimitMS);
            return secondaryHistorian;
        }

        return primaryHistorian;
    }

    public ProfileStatus getStatus() {
        // Configuration errors are checked before availability, so a bad setup reports errored
        // even when both historians are running.
        if (isNoneHistorian || isSameHistorian) {
            return ProfileStatus.ERRORED;
        }

        boolean aOk = isAvailable(primaryHistorian);
        boolean bOk = isAvailable(secondaryHistorian);

        if (aOk && bOk) {
            return ProfileStatus.RUNNING;
        } else if (!aOk && !bOk) {
            return ProfileStatus.ERRORED;
        } else if (bOk) {
            return new ProfileStatus(ProfileStatus.State.Errored, historianError(primaryHistorian));
        }

        return new ProfileStatus(ProfileStatus.State.Errored, historianError(secondaryHistorian));
    }

    @NotNull
    private LocalizedString historianError(String connectionName) {
        return new LocalizedString("HistorySplitterSettings.Errors.HistorianUnavailable", connectionName);
    }

    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        log.debugf("Browsing under root '%s'", root);

        // Browsing has no time range, so only availability decides which historian is browsed.
        String conn = selectHistorian(null);
        TagHistoryQueryInterface prov = getProvider(conn);
        Results<Result> results = (prov == null) ? null : prov.browse(adjustQPToConnection(root, conn), filter);
        Results<Result> ret = null;
        if (results != null) {
            List<Result> newResults = new ArrayList<>(results.getResults().size());
            for (Result r : results.getResults()) {
                // Child paths are rewritten to the splitter's name so that callers browse and
                // query again through this provider, not the underlying historian.
                newResults.add(new BasicResult(adjustQPToConnection(r.getPath(), getName()), r.hasChildren()));
            }
            // Result quality and the continuation point are copied over so paging keeps working on
            // the rewritten results; the method returns null when no provider or no results were
            // found.
            ret = new Results<>(results.getResultQuality());
            ret.setResults(newResults);
            ret.setContinuationPoint(results.getContinuationPoint());
        }
        return ret;
    }

    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columnDefinitions, QueryController controller) {
        // The query's start date drives routing, so old ranges can move to the secondary when a
        // limit is set.
        String provName = selectHistorian(controller.getQueryParameters().getStartDate());
        TagHistoryQueryInterface prov = getProvider(provName);
        HistoryQueryExecutor ret = null;
        if (prov != null) {
            log.debugf("Querying from tag provider '%s'", provName);

            List<ColumnQueryDefinition> adjustedCols = new ArrayList<>(columnDefinitions.size());
            for (ColumnQueryDefinition base : columnDefinitions) {
                // Only the path changes; aggregate, fill mode and column name keep their values,
                // so result columns keep the names callers asked for.
                adjustedCols.add(new ColumnQueryDefinition(
                    adjustQPToConnection(base.getPath(), provName),
                    base.getAggregate(),
                    base.getFillMode(),
                    base.getColumnName()
                ));
            }
            ret = prov.createQuery(adjustedCols, controller);
        }
        return ret;
    }

    public List<Aggregate> getAvailableAggregates() {
        // Builds the intersection of both historians' aggregates, except that a null or empty
        // secondary list leaves the primary's set as is. If the primary has none, the result is
        // empty whatever the secondary offers.
        Set<Aggregate> ret = new HashSet<>();
        TagHistoryQueryInterface prov = getProvider(primaryHistorian);
        List<Aggregate> provAgg = (prov == null) ? null : prov.getAvailableAggregates();
        if (provAgg != null && !provAgg.isEmpty()) {
            ret.addAll(provAgg);
        }
        prov = getProvider(secondaryHistorian);
        provAgg = (prov == null) ? null : prov.getAvailableAggregates();
        if (provAgg != null && !provAgg.isEmpty()) {
            ret.retainAll(provAgg);
        }
        return new ArrayList<>(ret);
    }

    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        String provName = selectHistorian(start);
        TagHistoryQueryInterface prov = getProvider(provName);
        TimelineSet ret = null;
        if (prov != null) {
            log.debugf("Querying density from historian provider '%s'", provName);

            // Paths are rewritten for the chosen historian before the call; with no provider found
            // the method returns null.
            ret = prov.queryDensity(adjustQualifiedPathsToConnection(paths, provName), start, end, queryId);
        }
        return ret;
    }

    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {
        String provName = selectHistorian(start);
        TagHistoryQueryInterface prov = getProvider(provName);
        List<Annotation> ret = null;
        if (prov != null) {
            log.debugf("Querying annotations from historian provider '%s'", provName);

            ret = prov.queryAnnotations(adjustQualifiedPathsToConnection(paths, provName), start, end, filter, queryId);
        }
        // Runs even when no provider was found; the null result then becomes an empty list, and
        // found annotations get paths under the splitter's name.
        ret = adjustAnnotationToConnection(ret, getName());
        log.tracef("Returning annotations: %s", ret);
        return ret;
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        log.debugf("Storing %d annotations to [%s, %s]", annotations.size(), primaryHistorian, secondaryHistorian);

        List<QualifiedValue> res = null;
        // Storage ids are given before either write so both historians hold the same id for each
        // annotation, which keeps later updates or deletes in step.
        annotations = annotations
            .stream()
            .map(ann -> {
                if (!ann.hasStorageId()) {
                    ann = Annotation
                        .newBuilder()
                        .copy(ann)
                        .storageId(UUID.randomUUID().toString())
                        .build();
                }
                return ann;
            }).collect(Collectors.toList());

        if (!StringUtils.isBlank(primaryHistorian)) {
            res = storeAnnotations(annotations, primaryHistorian);
        }

        if (!StringUtils.isBlank(secondaryHistorian)) {
            List<QualifiedValue> resB = storeAnnotations(annotations, secondaryHistorian);
            // The secondary's result is returned when the primary was not written to or is
            // currently unavailable; otherwise the primary's result is kept.
            if (res == null || !isAvailable(primaryHistorian)) {
                res = resB;
            }
        }

        // When neither historian name is set, each annotation gets an Uncertain quality with a
        // null value, one per input.
        return res == null
            ? Collections.nCopies(annotations.size(), new BasicQualifiedValue(null, QualityCode.Uncertain))
            : res;
    }

    private List<QualifiedValue> storeAnnotations(List<Annotation> annotations, String provider) {
        // Paths are rewritten to the target historian, but the trace line logs the unrewritten
        // list.
        List<Annotation> newAnnotations = adjustAnnotationToConnection(annotations, provider);
        log.tracef("Storing annotations to '%s': %s", provider, annotations);
        return context.getTagHistoryManager().storeAnnotations(newAnnotations);
    }

    /**
     * Store-and-forward sink for tag history; it shares the outer provider's flags, historian
     * names and logger, and writes each batch straight to both historians.
     */
    private class InternalDataSink extends AbstractSink<TagHistoryData> {
        private static final LocalizedString DESCRIPTION =
            new LocalizedString("HistorySplitterSettings.HistorianType.Name");
        /**
         * queueData stores the batch right away and always reports success, so store-and-forward
         * never keeps or retries data here; flush, batch size and close do nothing.
         */
        private final BatchWriter<TagHistoryData> writer = new BatchWriter<>() {
            @Override
            public boolean queueData(List<TagHistoryData> data) {
                storeData(data);
                return true;
            }

            @Override
            public void flush() { }

            public void setBatchSize(int batchSize) { }

            @Override
            public void close() { }
        };

        private InternalDataSink(GatewayContext context, StorageKey storageKey) {
            super(context, storageKey, WellDefinedSystemFlavors.TAG_HISTORY);
        }

        public void storeData(List<TagHistoryData> data) {
            // With a configuration error the batch is discarded without logging, although the
            // writer still reports it accepted.
            if (isNoneHistorian || isSameHistorian) {
                return;
            }

            // the secondary historian gets its own copies of the history sets
            List<TagHistoryData> copiedData = data.stream().map(InternalDataSink::copyHistorySet).toList();

            // Each write catches its own exceptions, so a failing primary does not stop the
            // secondary write.
            storeHistoryData(primaryHistorian, data);
            storeHistoryData(secondaryHistorian, copiedData);
        }

        public DataSinkInformation getInfo() {
            return DefaultDataSinkInfo
                .newBuilder()
                .description(getTypeDescription())
                .status(isAvailable() ? SinkStatus.ACCEPTING : SinkStatus.NOT_ACCEPTING)
                .storeMetric(storeMetric)
                .supportedFlavor(getSupportedFlavor())
                .storageKey(storageKey)
                .messages(getMessages())
                .build();
        }

        public synchronized boolean isAccepting() {
            return true;
        }

        public BatchWriter<TagHistoryData> getWriter() {
            return writer;
        }

        public @NotNull LocalizedString getTypeDescription() {
            return DESCRIPTION;
        }

        private void storeHistoryData(String historianName, List<TagHistoryData> data) {
            try {
                historianManager.storeLegacyHistoryData(historianName, data);
            } catch (Exception e) {
                // Failures go through LogUtil.logOncePerMinute with WARN and TRACE levels, so a
                // historian that stays down does not flood the log.
                LogUtil.logOncePerMinute(log, Level.WARN, Level.TRACE, "Failure encountered when storing history data to splitter's historian '%s'.".formatted(historianName), e);
            }
        }

        private List<LocalizedString> getMessages() {
            ArrayList<LocalizedString> ret = new ArrayList<>();
            // Adds one message per unavailable historian, so with both down the sink shows two
            // messages.
            if (!isAvailable(primaryHistorian)) {
                ret.add(historianError(primaryHistorian));
            }
            if (!isAvailable(secondaryHistorian)) {
                ret.add(historianError(secondaryHistorian));
            }
            return ret;
        }

        private static TagHistoryData copyHistorySet(TagHistoryData data) {
            // Pattern matching picks the copy method for BasicTagGroupHistorySet; any other
            // TagHistoryData is returned as the same object.
            return (data instanceof BasicTagGroupHistorySet historySet)
                ? historySet.copy()
                : data;
        }
    }
}
