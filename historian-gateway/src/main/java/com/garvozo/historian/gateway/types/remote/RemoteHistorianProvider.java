/*
 * Exposes a tag history profile whose reads and writes go to a historian on another gateway over
 * the gateway network. startup resolves the remote TagHistoryService for the configured server. It
 * registers a listener that tracks the remote platform version and, when storage is allowed,
 * registers a RemoteHistorianSink with store-and-forward; shutdown undoes these steps. Browse,
 * query, density and annotation calls rewrite the histprov part of each path to the remote
 * historian name on the way out, and back to this profile's name on the way in. Annotation reads
 * and writes are sent only when the tracked remote version is at least ANNOTATION_VERSION.
 */
package com.garvozo.historian.gateway.types.remote;

import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.historian.gateway.legacy.LegacyTagHistoryProviderAdapter;
import com.garvozo.historian.gateway.types.remote.config.RemoteHistorianSettings;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.gan.GanNodeDetailsService;
import com.garvozo.ignition.gateway.historian.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.ProfileStatus.State;
import com.garvozo.ignition.gateway.sqltags.history.distributed.RemoteTagHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

public class RemoteHistorianProvider extends LegacyTagHistoryProviderAdapter<RemoteHistorianSettings> implements AnnotationStorageProvider {

    /**
     * Lowest remote platform version that queryAnnotations and storeAnnotations will send
     * annotation requests to; older or unknown versions get an empty list or bad-quality results
     * instead.
     */
    private static final Version ANNOTATION_VERSION = Version.parse("8.1.4");

    /**
     * Reported when the profile started without storage allowed, so it can be queried but not
     * written to.
     */
    private static final ProfileStatus RUNNING_READONLY = new ProfileStatus(State.Good, new LocalizedString("words.readonly"));

    private static final ProfileStatus SINK_FAULTED = new ProfileStatus(
            State.Errored,
            new LocalizedString("Historian.Status.SinkFaulted")
    );

    private final LoggerEx logger;
    private final String name;

    private final RemoteHistorianSettings settings;

    /**
     * Created in startup only when settings allow storage, and cleared in shutdown; getStatus and
     * storeAnnotations treat null as having no storage path.
     */
    @Nullable
    private RemoteHistorianSink sink;

    /**
     * Set in startup only when both the server name and the historian name are present; otherwise
     * it stays null.
     */
    private ServerId targetServer;
    private Service<TagHistoryService> tagHistoryService;
    private ServiceStateListener stateListener;
    /**
     * Written by the service state listener: parsed from the remote node's platform version when
     * the service becomes Available, and cleared otherwise, so null means the version is unknown.
     */
    private Version remoteVersion;
    private QueryMetrics queryMetrics;

    /**
     * Baseline status set by startup and shutdown; getStatus returns it only when the remote
     * service is Available and the sink has no fault.
     */
    private ProfileStatus status = ProfileStatus.UNKNOWN;

    public RemoteHistorianProvider(
        GatewayContext context,
        String name,
        RemoteHistorianSettings settings
    ) {
        super(context, name);
        this.name = name;
        this.settings = settings;
        this.logger = LoggerEx.newBuilder().identObject(name).build("tags.history.provider");
    }

    /**
     * Returns null until startup has resolved the service, so callers must check the result or
     * guard on tagHistoryService themselves.
     */
    protected TagHistoryService provider() {
        return tagHistoryService == null ? null : tagHistoryService.get();
    }

    @Override
    public Results browse(QualifiedPath root, BrowseFilter filter) {
        Results ret = new Results();
        try {

            // The root is rewritten to the remote historian name before browsing; the returned
            // paths are rewritten back below so callers see this profile's name.
            BrowseResults results = provider().browseHistoricalTags(transformPathToRemote(root), filter);
            ret.setContinuationPoint(results.getContinuationPoint());
            ret.setTotalAvailableResults(results.getTotalAvailableSize());

            Quality q = results.getResultQuality();
            // A good remote quality maps to Good; anything else becomes Bad, carrying the remote
            // quality name as its diagnostic.
            ret.setResultQuality(q.isGood() ? QualityCode.Good : QualityCode.Bad.derive(q.getName()));

            ret.setResults(transformResultsFromRemote(results.getResults()));

        } catch (Exception e) {
            // Any failure during the browse is logged and reported through the quality of the
            // returned Results instead of being thrown.
            logger.error("Error browsing remote historical tags.", e);
            ret.setResultQuality(QualityCode.Error_Exception.derive(e.getMessage()));
        }
        return ret;
    }

    /**
     * Copies each result into a BasicResult so that only its path changes; a null input stays null
     * and an empty one gives an empty list.
     */
    protected Collection<Result> transformResultsFromRemote(Collection<Result> results) {
        if (results == null)
            return null;

        List<Result> ret = new ArrayList<>(results.size());
        for (Result r : results) {
            BasicResult newR = new BasicResult(r);
            newR.setPath(transformPathFromRemote(r.getPath()));
            ret.add(newR);
        }
        return ret;
    }

    protected QualifiedPath transformPathFromRemote(QualifiedPath path) {
        return transformPath(path, true);
    }

    protected QualifiedPath transformPathToRemote(QualifiedPath path) {
        return transformPath(path, false);
    }

    /**
     * Sets the histprov component of the path. For example, with this profile named Local and the
     * remote historian named Central, an outgoing path with histprov Local goes out as Central,
     * and a returned path with Central comes back as Local. Null paths pass through as null.
     */
    protected QualifiedPath transformPath(QualifiedPath path, boolean fromRemote) {
        if (path == null)
            return null;
        return path.replace("histprov", fromRemote ? name : settings.getHistorianName());
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController queryController) {
        if (tagHistoryService == null) {
            // No remote service has been resolved yet
            return new ErroredQueryExecutor();
        }

        // Only the path of each column is rewritten; aggregate, fill mode and column name are kept
        // so result columns line up with the caller's definitions.
        List<ColumnQueryDefinition> transformed = columns.stream()
                .map(cqd -> new ColumnQueryDefinition(transformPathToRemote(cqd.getPath()), cqd.getAggregate(), cqd.getFillMode(), cqd.getColumnName()))
                .collect(Collectors.toList());

        // The executor gets the service handle rather than its current value, plus the metrics
        // registered in startup.
        return new RemoteTagHistoryQueryExecutor(
                tagHistoryService, transformed, queryController,
                LoggerEx.newBuilder().identObject(name).build("tags.history.query.dataloader.Remote"),
                queryMetrics);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public RemoteHistorianSettings getSettings() {
        return settings;
    }


    @Override
    public ProfileStatus getStatus() {
        // Checks run in priority order: an unresolved or unavailable service wins over a sink
        // fault, which wins over the stored status. For example, an unresolved service yields an
        // Errored status with key enums.servicestate.ServerUnavailable.
        ServiceState state = tagHistoryService == null ? ServiceState.ServerUnavailable : tagHistoryService.getState();

        if (state != ServiceState.Available) {
            return new ProfileStatus(
                    State.Errored,
                    new LocalizedString("enums.servicestate." + state.name())
            );
        }

        // The fault's message is attached as detail under the shared sink-faulted text.
        Exception faultException = sink == null ? null : sink.getFaultError().orElse(null);
        if (faultException != null) {

            return new ProfileStatus(
                    State.Errored,
                    SINK_FAULTED.getMessage(),
                    faultException.getMessage()
            );
        }
        return status;
    }

    @Override
    public List<Aggregate> getAvailableAggregates() {
        TagHistoryService provider = provider();
        if (provider == null) {
            // Returns an empty list, not null, while the remote service is unresolved.
            return Collections.emptyList();
        }
        return provider.getAvailableAggregates(settings.getHistorianName());
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        if (this.tagHistoryService == null) {
            return new TimelineSet(Collections.emptyList());
        }

        List<QualifiedPath> transformed = paths.stream().map(this::transformPathToRemote).collect(Collectors.toList());
        return this.tagHistoryService.get().queryDensity(transformed, start, end, queryId);
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {
        List<Annotation> annotations = null;
        // Reads the field once so the version check and the warning use the same value even if the
        // state listener changes it during the call.
        Version remoteVersion = this.remoteVersion;
        if (this.tagHistoryService != null && remoteVersion != null) {
            if (remoteVersion.compareTo(ANNOTATION_VERSION) >= 0) {
                List<QualifiedPath> transformed = paths.stream().map(this::transformPathToRemote).collect(Collectors.toList());

                var startTime = System.currentTimeMillis();
                logger.debugf("(id=%s) Starting remote history annotation query for [%s->%s]: %s", queryId, start, end, paths);
                annotations = this.tagHistoryService.get().queryAnnotations(transformed, start, end, filter, queryId);
                logger.debugf("(id=%s) History annotation query completed in %s", queryId, FormatUtil.formatDurationSince(startTime));

                // Returned annotations carry remote paths, so each one is rewritten in place back
                // to this profile's name.
                if (annotations != null) {
                    for(Annotation ann : annotations) {
                        ann.updatePath(transformPathFromRemote(ann.getPath()));
                    }
                }

            } else {
                // This branch is reached on every annotation query against an older remote, which
                // is why it logs through the once-per-minute helper rather than directly.
                LogUtil.logOncePerMinute(
                        logger, Level.WARN, Level.DEBUG,
                        String.format(
                                "Remote server '%s' doesn't support querying remote annotations. Version: %s < %s",
                                targetServer.getServerName(),
                                remoteVersion.toParseableString(), ANNOTATION_VERSION.toParseableString()
                        )
                );
            }
        }

        // Each branch that skips the query or gets no data ends with an empty list instead of
        // null.
        return Objects.requireNonNullElseGet(annotations, Collections::emptyList);
    }

    @Override
    public void startup() {
        logger.infof("Starting remote historian profile '%s'", name);

        // Both names are required; if either is blank the profile stays ERRORED and none of the
        // fields below are set, so later calls take their unresolved-service paths.
        if (StringUtils.isBlank(settings.getServerName()) || StringUtils.isBlank(settings.getHistorianName())) {
            logger.error("Invalid settings, remote gateway name or provider name not specified.");
            status = ProfileStatus.ERRORED;

        } else {
            targetServer = ServerId.fromString(settings.getServerName());
            var serviceManager = context.getGatewayNetworkManager().getServiceManager();
            tagHistoryService = serviceManager.getService(targetServer, TagHistoryService.class);
            // Keeps remoteVersion in step with service availability by asking the remote
            // GanNodeDetailsService for its platform version each time the service becomes
            // Available.
            stateListener = state -> {
                if(state == ServiceState.Available) {
                    GanNodeDetailsService ganNodeDetailsService =
                        serviceManager.getService(targetServer, GanNodeDetailsService.class).get();

                    remoteVersion = Version.parse(ganNodeDetailsService.getPlatformVersion());
                } else {
                    remoteVersion = null;
                }
            };
            tagHistoryService.addStateChangeListener(stateListener);

            if (settings.isStorageAllowed()) {
                // The sink's storage key is built from this profile's name; the sink writes to the
                // configured remote historian, in batches up to the configured maximum group size.
                sink = new RemoteHistorianSink(context, StorageKey.repeated(name), targetServer, settings.getHistorianName(), settings.getMaxGroupSize());
                context.getStoreAndForwardManager().registerSink(sink);
            }
            status = settings.isStorageAllowed() ? ProfileStatus.RUNNING : RUNNING_READONLY;
            queryMetrics = QueryMetrics.register(context, name);
        }
    }

    @Override
    public void shutdown() {
        // The sink is unregistered and cleared first, so storeAnnotations stops routing through
        // it.
        if (sink != null) {
            context.getStoreAndForwardManager().unregisterSink(sink);
            sink = null;
        }

        if(tagHistoryService != null) {
            // Removing the listener stops remoteVersion from changing after shutdown.
            tagHistoryService.removeStateChangeListener(stateListener);
        }

        TagHistoryStorageEngineBridge.removeInstance(getName());

        logger.infof("Shutting down remote historian profile '%s'", name);

        status = ProfileStatus.DISABLED;
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        // Every branch adds one result per annotation, in input order, keyed by its storage id.
        Version remoteVersion = this.remoteVersion;
        List<QualifiedValue> results = new ArrayList<>();
        if (sink != null && settings.isStorageAllowed()) {
            if (remoteVersion != null) {
                for (var ann : annotations) {
                    // Results are built before sending so that a failure or an old remote version
                    // can set the quality of every entry afterwards.
                    results.add(BasicQualifiedValue.fromObject(ann.getStorageId()));
                }
                if (remoteVersion.compareTo(ANNOTATION_VERSION) >= 0) {
                    try {
                        // All annotations go to the sink as a single AnnotationPersistentData, so
                        // they succeed or fail together.
                        sink.storeData(List.of(new AnnotationPersistentData(annotations)));

                    } catch (Exception e) {
                        logger.error("Error storing annotations to remote historian sink.", e);
                        // One failure marks every annotation with the same Error_Exception
                        // quality, since they were sent as one batch.
                        QualityCode quality = QualityCode.Error_Exception.derive(e.getMessage());
                        for (var res : results) {
                            ((BasicQualifiedValue) res).setQuality(quality);
                        }
                    }
                } else {
                    logger.warnf(
                            "Remote server '%s' doesn't support storing remote annotations. Version: %s < %s",
                            targetServer.getServerName(),
                            remoteVersion.toParseableString(), ANNOTATION_VERSION.toParseableString()
                    );
                    for (var res : results) {
                        ((BasicQualifiedValue) res).setQuality(QualityCode.Bad_Unsupported);
                    }
                }
            } else {
                // A null remoteVersion means the listener has not seen the service Available, so
                // each annotation is reported Bad_NotConnected.
                logger.warnf("Remote server '%s' is not connected. Unable to store annotations.", targetServer.getServerName());
                for (var ann : annotations) {
                    results.add(new BasicQualifiedValue(ann.getStorageId(), QualityCode.Bad_NotConnected));
                }
            }
        } else {
            logger.warnf("Storage isn't allowed for remote historical provider '%s'. Unable to store annotations.", name);
            for (var ann : annotations) {
                results.add(new BasicQualifiedValue(ann.getStorageId(), QualityCode.Bad_Unsupported));
            }
        }

        return results;
    }
}
