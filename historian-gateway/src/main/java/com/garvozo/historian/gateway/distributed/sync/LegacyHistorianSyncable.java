/*
 * Moves tag history from an InternalHistorian to a RemoteHistorianSink in numbered batches, and
 * acts as both the Syncable and its own SyncSettings. The Builder gathers the collaborators, and
 * the constructor rejects any null one. startup starts the sink and registers this object with the
 * context's sync manager. shutdown deregisters it and stops the sink. Each sync call asks how many
 * batches exist from a given id, queues them in id order into one BatchWriter from the sink, and
 * reports the id to resume from; the DatabaseSyncIdTracker holds that id through the last-sync-id
 * accessors.
 */
package com.garvozo.historian.gateway.distributed.sync;

import com.garvozo.historian.gateway.types.internal.InternalHistorian;
import com.garvozo.historian.gateway.types.remote.RemoteHistorianSink;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.BatchWriter;
import com.garvozo.ignition.gateway.sync.DatabaseSyncIdTracker;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;
import org.jetbrains.annotations.Nullable;

/**
 * The LegacyHistorianSyncable synchronizes data from the
 * {@link InternalHistorian} to a {@link RemoteHistorianSink}.
 */
public class LegacyHistorianSyncable implements Syncable, SyncSettings {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String SYNC_TYPE = "tag-historian";

    /**
     * The text ends in a newline. It is logged when the sink isn't accepting, and it is also the
     * failure detail carried by UNAVAILABLE_RESULT.
     */
    private static final String UNAVAILABLE_MESSAGE = "Remote historian sink isn't accepting data at this time. Likely that the remote gateway is unavailable.\n";
    /**
     * One shared failure result, returned when the Edge plugins are missing, when the sink isn't
     * accepting, and when an error leaves no partial progress to keep.
     */
    private static final SyncResult UNAVAILABLE_RESULT = SyncResult.failure(
        QualityCode.Bad_Failure.derive(UNAVAILABLE_MESSAGE));

    private final GatewayContext context;

    private final LoggerEx logger;
    private final DatabaseSyncIdTracker syncIdTracker;
    private final InternalHistorian source;
    private final RemoteHistorianSink target;
    private final TagHistorySyncSettings syncSettings;
    /**
     * Null when scheduling is disabled or when the schedule text failed to parse in
     * createSchedule.
     */
    private final @Nullable Timeline syncSchedule;

    /**
     * Guarded by the synchronized startup and shutdown, and set only after registration succeeds.
     */
    private boolean started = false;

    private LegacyHistorianSyncable(
        GatewayContext context,
        DatabaseSyncIdTracker syncIdTracker,
        InternalHistorian source,
        RemoteHistorianSink target,
        TagHistorySyncSettings syncSettings) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.syncIdTracker = Objects.requireNonNull(syncIdTracker, "syncIdTracker cannot be null");
        this.source = Objects.requireNonNull(source, "source cannot be null");
        this.target = Objects.requireNonNull(target, "target cannot be null");
        this.syncSettings = Objects.requireNonNull(syncSettings, "syncSettings cannot be null");

        // The logger is built after source is assigned, because getKey reads source.getName(). It
        // is built before createSchedule, because a parse failure is logged through it.
        this.logger = LoggerEx.newBuilder()
            .mdcContext("syncable", getKey())
            .mdcContext("target-provider", syncSettings.getRemoteProvider())
            .mdcContext("target-server", syncSettings.getRemoteServer())
            .build(LegacyHistorianSyncable.class);
        this.syncSchedule = createSchedule(syncSettings);
    }

    private @Nullable Timeline createSchedule(TagHistorySyncSettings syncSettings) {
        if (!syncSettings.isScheduleEnabled()) {
            return null;
        }
        try {
            // The schedule text is parsed in time-of-day style. Any exception from parsing is
            // logged and treated as no schedule, so construction does not fail.
            Timeline.TimelineParser parser = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);
            return parser.parse(syncSettings.getSchedule());
        } catch (Exception e) {
            logger.warnf("Failed to parse schedule '%s'", syncSettings.getSchedule(), e);
            return null;
        }
    }

    @Override
    public String getKey() {
        return source.getName();
    }

    /**
     * Asks the source how many batches are available starting at syncId; both sync and startup use
     * this count.
     */
    public int getSyncableCount(long syncId) {
        return source.getAvailableCount(syncId);
    }

    @Override
    public SyncResult sync(long syncId) throws Exception {
        if (!isPluginAvailable(context)) {
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG, "Edge Remote sync is not available: enterprise plugin and sync plugin not available.");
            return UNAVAILABLE_RESULT;
        }
        if (!target.isAccepting()) {
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG, UNAVAILABLE_MESSAGE);
            return UNAVAILABLE_RESULT;
        }
        int syncableCount = getSyncableCount(syncId);
        logger.debugf("Attempting to sync %s set(s)", syncableCount);
        // With nothing to send, report success without advancing the id.
        if (syncableCount == 0) {
            return SyncResult.success(syncId);
        }

        // keep track of the last successful sync id, so we don't have to re-sync data that was successful if
        // the sync fails on a later batch
        long lastSuccessfulSyncId = syncId;
        long currentQueryId = syncId;
        boolean anyAccepted = false;

        try (BatchWriter<TagHistoryData> dataWriter = target.getWriter()) {
            for (int syncedCount = 0; syncedCount < syncableCount; syncedCount++) {
                logger.tracef("Syncing set %s of %s", syncedCount + 1, syncableCount);
                // Set before fetching, so if getSyncData or queueData throws, currentQueryId names
                // the batch that failed. With syncId 10 and a count of 3, ids 10, 11 and 12 are
                // queried.
                currentQueryId = syncId + syncedCount;
                var queryData = source.getSyncData(currentQueryId);
                // A batch the writer rejects does not end the loop and does not move
                // lastSuccessfulSyncId.
                if (dataWriter.queueData(queryData)) {
                    lastSuccessfulSyncId = currentQueryId;
                    anyAccepted = true;
                }
            }
            // we send what we have before reporting "success" to clear the backlog. we only do this if there were
            // successful batches
            if (anyAccepted) {
                logger.debugf("Flushing pending data. Last successful: %s, Current: %s", lastSuccessfulSyncId, currentQueryId);
                dataWriter.flush();
            }
            // Reports one past the last id queried; in the example above this is success(13).
            return SyncResult.success(syncId + syncableCount);
        } catch (InterruptedException ie) {
            // restore the interrupt status before rethrowing
            Thread.currentThread().interrupt();
            throw ie;
        } catch (Exception e) {
            // were there any successful batches?
            if (anyAccepted && lastSuccessfulSyncId != currentQueryId) {
                logger.warnf("Partial sync completed up to ID %s before error occurred", lastSuccessfulSyncId, e);
                // report success past `lastSuccessfulSyncId` so those batches aren't re-sent
                return SyncResult.success(lastSuccessfulSyncId + 1);
            }
            logger.errorf("Error synchronizing data.", e);
            return UNAVAILABLE_RESULT;
        }
    }

    @Override
    public SyncSettings getSyncSettings() {
        // This object serves as its own SyncSettings, so the sync type, sync id, enabled flag,
        // delay and schedule are all read from the methods below.
        return this;
    }

    @Override
    public String getSyncType() {
        return SYNC_TYPE;
    }

    @Override
    public long getLastSyncId() {
        return syncIdTracker.getLastSyncId();
    }

    @Override
    public void setLastSyncId(long value) {
        syncIdTracker.setLastSyncId(value);
    }

    @Override
    public boolean isEnabled() {
        // This is the same sink check that sync makes before reading any data.
        return target.isAccepting();
    }

    @Override
    public long getExecutionDelayMS() {
        return syncSettings.getSyncFrequencyMS();
    }

    @Override
    public @Nullable Timeline getSchedule() {
        return syncSchedule;
    }

    @Override
    public boolean isScheduleEnabled() {
        // Needs both the setting and a parsed timeline, so an enabled schedule whose text failed
        // to parse reports false.
        return syncSettings.isScheduleEnabled() && syncSchedule != null;
    }

    public synchronized void startup() {
        if (started) {
            logger.warnf("Historian syncable '%s' is already started.", getKey());
            return;
        }
        logger.infof(
            "Historian syncable '%s' is starting. Will synchronize data to remote historian '%s' on server '%s'.",
            getKey(),
            syncSettings.getRemoteProvider(),
            syncSettings.getRemoteServer());
        // The sink is started before the available count is checked and before registration.
        target.startup();
        // if there is nothing available to sync, reset the last sync id
        if (!TypeUtilities.toBool(getSyncableCount(0))) {
            setLastSyncId(0);
        }
        // If registration fails, started stays false, so a later startup call repeats these steps.
        if (!context.getSyncManager().register(LegacyHistorianSyncable.this)) {
            logger.errorf("Unable to register with Sync Manager. Syncable '%s' will not synchronize data.", getKey());
            return;
        }

        started = true;
    }

    public synchronized void shutdown() {
        if (!started) {
            logger.warnf("Historian syncable '%s' is already stopped.", getKey());
            return;
        }
        logger.infof("Historian syncable '%s' is stopping.", getKey());
        // Deregisters before stopping the sink, the reverse of the order used in startup.
        context.getSyncManager().deregister(LegacyHistorianSyncable.this);
        target.shutdown();
        started = false;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static boolean isPluginAvailable(GatewayContext context) {
        // non-Edge gateways can always sync; Edge needs the enterprise or sync plugin
        return !PlatformEdition.isEdge() || EdgePlugin.ENTERPRISE.isAvailable(context) || EdgePlugin.SYNC.isAvailable(context);
    }

    /**
     * The setters only store values. Any value left unset surfaces as a NullPointerException from
     * the constructor when build is called.
     */
    public static class Builder {

        private GatewayContext context;
        private DatabaseSyncIdTracker syncIdTracker;
        private InternalHistorian source;
        private RemoteHistorianSink target;
        private TagHistorySyncSettings syncSettings;

        public Builder context(GatewayContext context) {
            this.context = context;
            return this;
        }

        public Builder syncIdTracker(DatabaseSyncIdTracker syncIdTracker) {
            this.syncIdTracker = syncIdTracker;
            return this;
        }

        public Builder source(InternalHistorian source) {
            this.source = source;
            return this;
        }

        public Builder target(RemoteHistorianSink target) {
            this.target = target;
            return this;
        }

        public Builder syncSettings(TagHistorySyncSettings syncSettings) {
            this.syncSettings = syncSettings;
            return this;
        }

        public LegacyHistorianSyncable build() {
            return new LegacyHistorianSyncable(context, syncIdTracker, source, target, syncSettings);
        }

    }

}
