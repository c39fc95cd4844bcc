/*
 * Forwards tag history data from store-and-forward to a named historian on a remote gateway.
 * storeData converts a list of history items into one batched protobuf message, sends it over the
 * gateway network and waits for the reply, so a failure reaches the caller as a
 * DataStorageException. The base class supplies the server, service lookup, metrics and logger.
 * This class supplies the service type, the descriptive strings, the remote acceptance check and
 * the per-type serialization.
 */
package com.garvozo.historian.gateway.types.remote;

import com.garvozo.historian.gateway.distributed.StorageResult;
import com.garvozo.historian.gateway.distributed.server.TagHistoryStorageIntent;
import com.garvozo.historian.gateway.distributed.server.TagHistoryStorageService;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.MetadataPersistentData;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.WellDefinedSystemFlavors;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractRemoteSink;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.impl.Server;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RemoteHistorianSink extends AbstractRemoteSink<TagHistoryData, TagHistoryStorageService> {

    private static final LocalizedString DESCRIPTION = new LocalizedString("StoreAndForward.DataSinks.Remote.TagHistorySink");
    /**
     * Passed to the base class as the remote version this sink is compatible with.
     */
    private static final Version COMPATIBLE_VERSION = Version.parse("8.3.0");

    public RemoteHistorianSink(
        GatewayContext context,
        StorageKey storageKey,
        ServerId remoteServer,
        String remoteHistoryProvider,
        int batchSize
    ) {
        super(
            context,
            storageKey,
            remoteServer,
            WellDefinedSystemFlavors.TAG_HISTORY,
            remoteHistoryProvider,
            batchSize,
            COMPATIBLE_VERSION
        );
    }

    @Override
    public void storeData(List<TagHistoryData> data) throws DataStorageException {
        // Runs before the empty check, so the remote compliance check happens even for an empty or
        // null list.
        ensureRemoteServiceCompliance();
        if (data != null && !data.isEmpty()) {
            long start = System.currentTimeMillis();

            int totalCount;
            try {
                // Serialization and sending share one try, so a failure from either is wrapped as
                // a DataStorageException with the original as its cause.
                Pair<HistoryDataProto.BatchedHistoryDataPB, Integer> batchedHistoryData = toBatchedHistoryData(data);

                executeSend(batchedHistoryData.getLeft());

                totalCount = batchedHistoryData.getRight();
            } catch (Exception e) {
                throw new DataStorageException(e.getMessage(), e);
            }
            // The metric is marked only after a send succeeds, using the item count summed while
            // batching.
            markStoreMetric(totalCount);

            getLogger().debugf(
                    "Forwarded %d historical points to '%s/%s' in %s'",
                    totalCount, getServer(), remoteProfile, FormatUtil.formatDurationSince(start)
            );
        } else {
            getLogger().debug("No data to forward to remote historian, ignoring.");
        }
    }

    @Nonnull
    @Override
    protected LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    @Override
    protected Class<TagHistoryStorageService> getServiceClass() {
        return TagHistoryStorageService.class;
    }

    @Override
    protected boolean isRemoteStorageAllowed() {
        // True only when the storage service is present and reports that it can accept data for
        // the configured remote profile.
        return getService()
                .filter(s -> s.get().canAcceptData(remoteProfile))
                .isPresent();
    }

    @Override
    protected String getLocalizedServiceUnavailableKey() {
        return "Historian.Status.ServiceUnavailable";
    }

    @Override
    protected void executeSend(HistoryDataProto.BatchedHistoryDataPB historyDataPB) throws Exception {
        getLogger().tracef("Sending data to remote history sink '%s/%s': %s", serverId, remoteProfile, historyDataPB);

        // The reply arrives on a callback; this future turns it into a blocking result, so
        // executeSend returns only after the remote has answered, and get rethrows a remote error
        // wrapped in an ExecutionException.
        var cfResult = new CompletableFuture<StorageResult>();
        var resultHandler = (BiConsumer<StorageResult, Throwable>)(r, t) -> {
            if (t == null) {
                cfResult.complete(r);
            } else {
                cfResult.completeExceptionally(t);
            }
        };

        Server server = getServer();
        // Uses the server's queue for the storage service when one exists, and otherwise calls the
        // server directly.
        MessageQueue messageQueue = server.getQueue("service_TagHistoryStorageService").orElse(server);

        Message message = Message.buildWithDiagnosticMsg(
                TagHistoryStorageIntent.ID,
                TagHistoryStorageIntent.class,
                historyDataPB
        );

        messageQueue.call(message, resultHandler);

        // The StorageResult itself is not inspected; only whether the call completed or failed
        // matters here.
        cfResult.get();
    }

    /**
     * Every item goes into the same builder, targeted at remoteProfile. An item of a type not
     * matched below adds nothing to the message, but its data count is still added to the total.
     * Returns the message paired with that total.
     */
    private Pair<HistoryDataProto.BatchedHistoryDataPB, Integer> toBatchedHistoryData(List<TagHistoryData> dataList) throws SerializeException {
        // A null system name becomes empty text before it is passed into the history set
        // conversion.
        String systemName = StringUtils.defaultString(getContext().getSystemPropertiesManager().getSystemName());
        var builder = HistoryDataProto.BatchedHistoryDataPB
                .newBuilder()
                .setTargetHistorian(remoteProfile);
        int totalCount = 0;
        for (TagHistoryData historyData : dataList) {
            String message = null;
            int count = historyData.getDataCount();
            String serverString = getServer().toString();
            if (historyData instanceof TagGroupHistorySet historySet) {
                message = "Sending %s tag datapoints to '%s/%s'"
                    .formatted(
                        count, serverString, remoteProfile
                    );
                builder.addHistorySets(
                        toHistorySetPB(historySet, systemName)
                );
            } else if (historyData instanceof TagRetirementList retirementList) {
                message = "Sending %s retired tag paths to '%s/%s'"
                    .formatted(
                        count, serverString, remoteProfile
                    );
                builder.addRetirementTags(
                        toRetirementListPB(retirementList)
                );
            } else if (historyData instanceof AnnotationPersistentData annotations) {
                message = "Sending %s annotations to '%s/%s'"
                    .formatted(
                        count, serverString, remoteProfile
                    );
                builder.addAnnotations(
                        toAnnotationsPB(annotations)
                );
            } else if (historyData instanceof MetadataPersistentData metadata) {
                message = "Sending %s metadata to '%s/%s'"
                    .formatted(
                        count, serverString, remoteProfile
                    );
                builder.addMetadata(
                        toMetadataPB(metadata)
                );
            }
            // Logs the per-type line, or the unsupported-type line when no branch matched.
            getLogger().debug(
                    Objects.requireNonNullElse(
                            message,
                            "Unsupported data type '%s' received by remote history sink, will be ignored.".formatted(historyData.getClass().getSimpleName())
                    )
            );
            totalCount += count;
        }
        return Pair.of(builder.build(), totalCount);
    }

    private static HistoryDataProto.HistorySetPB toHistorySetPB(TagGroupHistorySet historySet, String systemName) {
        return HistorySerializerHelper.fromHistorySetToProto(historySet, systemName);
    }

    /**
     * Annotations, metadata and retirement lists use their flavor's own serializer, and the result
     * is cast to the message type the builder expects.
     */
    private static HistoryDataProto.AnnotationsPB toAnnotationsPB(AnnotationPersistentData annotations) throws SerializeException {
        return (HistoryDataProto.AnnotationsPB) annotations.getFlavor().serializer().toProtoMessage(annotations, null);
    }

    private static HistoryDataProto.MetadataPB toMetadataPB(MetadataPersistentData metadata) throws SerializeException {
        return (HistoryDataProto.MetadataPB) metadata.getFlavor().serializer().toProtoMessage(metadata, null);
    }

    private static HistoryDataProto.RetirementTagsPB toRetirementListPB(TagRetirementList retirementList) throws SerializeException {
        return (HistoryDataProto.RetirementTagsPB) retirementList.getFlavor().serializer().toProtoMessage(retirementList, null);
    }
}
