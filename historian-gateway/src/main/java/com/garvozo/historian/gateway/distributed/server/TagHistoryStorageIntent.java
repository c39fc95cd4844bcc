/*
 * Accepts a batch of tag history sent by another gateway and stores it in the named local
 * historian. receive first checks that remote storage to that historian is permitted. It then
 * converts the metadata, annotation, retirement and history-set entries into TagHistoryData
 * objects with the private helpers and hands the whole list to the historian manager in one call.
 * The nested version adapter rewrites incoming single sample-set payloads from senders below
 * version 2 into the batched form, and downgrades the returned StorageResult for callers below
 * version 3.
 */
package com.garvozo.historian.gateway.distributed.server;

import com.garvozo.gateway.tags.history.util.SampleSetProto;
import com.garvozo.historian.gateway.HistorianGatewayHook;
import com.garvozo.historian.gateway.HistorianManagerImpl;
import com.garvozo.historian.gateway.distributed.StorageResult;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.MetadataPersistentData;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistorySecurityMarker;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.versioning.VersionAdapter;
import com.garvozo.metro.api.versioning.VersionedEntity;

import java.util.ArrayList;
import java.util.List;

@TrialPeriodProtected(moduleId = "com.garvozo.historian")
@IntentInfo(
        system = "TagHistory",
        task = "sendTagHistoryData",
        description = "Send tag history data to a remote gateway for storage"
)
@VersionedEntity(version = 3, adapter = TagHistoryStorageIntent.HistoryVersionAdapter.class)
public class TagHistoryStorageIntent implements
        Intent<HistoryDataProto.BatchedHistoryDataPB, StorageResult>,
        TagHistorySecurityMarker {

    public static final String ID = "_th_storage_|3";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("tags.history.storage.remote.intent");
    /**
     * Looked up once from the gateway hook at construction and shared by every receive call.
     */
    private final HistorianManagerImpl historianManger;

    public TagHistoryStorageIntent(GatewayContext context) {
        historianManger = HistorianGatewayHook.get(context).getHistorianManager();
    }

    @Override
    public String getName() {
        return ID;
    }

    @Override
    public StorageResult receive(ServerId sourceServerAddr, HistoryDataProto.BatchedHistoryDataPB data) throws Exception {
        String historianName = data.getTargetHistorian();

        LOG.tracef("%s", data);

        // The permission check runs before any conversion, so a refused request builds nothing and
        // the caller gets a SecurityException instead of a StorageResult.
        if (!((RemoteServiceSecurityConfig) getClassSecurityConfig()).canStore(historianName))
            throw new SecurityException("Security settings do not allow storage to history provider '%s'.".formatted(historianName));

        // Entries are added in a fixed sequence (metadata, annotations, retired tags, then history
        // sets), and storage receives them in that order.
        ArrayList<TagHistoryData> dataToStore = new ArrayList<>();

        List<HistoryDataProto.MetadataPB> metadataList = data.getMetadataList();
        if (!metadataList.isEmpty()) {
            LOG.debugf("Storing %d metadata from '%s' to '%s'.",
                    metadataList.size(), sourceServerAddr, historianName);
            // A metadata entry that fails to deserialize throws IllegalArgumentException here,
            // which ends receive before anything is stored.
            metadataList.stream()
                    .map(TagHistoryStorageIntent::toMetadata)
                    .forEach(dataToStore::add);
        }

        List<HistoryDataProto.AnnotationsPB> annotationsList = data.getAnnotationsList();
        if (!annotationsList.isEmpty()) {
            LOG.debugf("Storing %d annotations from '%s' to '%s'.",
                    annotationsList.size(), sourceServerAddr, historianName);
            annotationsList.stream()
                    .map(TagHistoryStorageIntent::toAnnotations)
                    .forEach(dataToStore::add);
        }

        List<HistoryDataProto.RetirementTagsPB> retirementTagsList = data.getRetirementTagsList();
        // Each RetirementTagsPB becomes one TagRetirementList, so the logged count is of lists,
        // not of tag paths.
        if (!retirementTagsList.isEmpty()) {
            LOG.debugf("Storing %d retired tags from '%s' to '%s'.",
                    retirementTagsList.size(), sourceServerAddr, historianName);
            retirementTagsList.stream()
                    .map(TagHistoryStorageIntent::toRetirementList)
                    .forEach(dataToStore::add);
        }

        List<HistoryDataProto.HistorySetPB> historySets = data.getHistorySetsList();
        if (!historySets.isEmpty()) {
            LOG.debugf("Storing %d history sets from '%s' to '%s'.",
                    historySets.size(), sourceServerAddr, historianName);
            historySets.stream()
                    .map(HistorySerializerHelper::fromProtoToHistorySet)
                    .forEach(dataToStore::add);
        }

        // Storage failures are logged and rethrown, so the sender receives OK only once storage
        // succeeds.
        try {
            // Every entry goes through this single call, under the historian name taken from the
            // batch.
            historianManger.storeLegacyHistoryData(historianName, dataToStore);
        } catch (Exception e) {
            LOG.error("Error storing remote data set from '%s/%s'.".formatted(sourceServerAddr, historianName), e);
            throw e;
        }

        // Only OK is produced on this path; no tag ids are ever returned from here.
        return StorageResult.ok();
    }

    /**
     * Builds one retirement list under the entry's system name, parsing each tag path string with
     * parseSafe in list order.
     */
    private static TagRetirementList toRetirementList(HistoryDataProto.RetirementTagsPB retirementTagsPB) {
        var trl = new TagRetirementList(retirementTagsPB.getSystemName());
        retirementTagsPB.getTagPathsList()
                .stream()
                .map(TagPathParser::parseSafe)
                .forEach(trl::add);

        return trl;
    }

    /**
     * Each annotation in the message is converted by the shared serializer helper and added to a
     * single AnnotationPersistentData.
     */
    private static AnnotationPersistentData toAnnotations(HistoryDataProto.AnnotationsPB annotationsPB) {
        var apd = new AnnotationPersistentData();
        annotationsPB.getAnnotationsList()
                .stream()
                .map(HistorySerializerHelper::fromAnnotationPB)
                .forEach(apd::add);

        return apd;
    }

    /**
     * Uses the metadata flavor's own serializer and wraps its checked DeserializeException as
     * unchecked, so the method can run inside a stream map.
     */
    private static MetadataPersistentData toMetadata(HistoryDataProto.MetadataPB metadataPB) {
        try {
            PersistentSerializer<MetadataPersistentData, HistoryDataProto.MetadataPB> serializer = MetadataPersistentData.FLAVOR.serializer();
            return serializer.fromProtoMessage(metadataPB, null);
        } catch (DeserializeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Selected through the VersionedEntity annotation, which declares version 3; CURRENT_VERSION
     * repeats that number for the outgoing check.
     */
    public static final class HistoryVersionAdapter implements VersionAdapter {
        static final int CURRENT_VERSION = 3;

        @Override
        public Object adaptIncomingInvocation(int sourceVersion, Object data) {
            // Only senders below version 2 get their payload rewritten: a version 1 call is
            // upgraded, while versions 2 and 3 pass through unchanged.
            return (sourceVersion < 2)
                    ? upgrade(data)
                    : data;
        }

        @Override
        public Object adaptOutgoingReturn(int targetVersion, Object invocationData, Object result) {
            // Callers below version 3 get a downgraded result. For example, a version 2 caller
            // receives storageResult.downgrade(), and a version 3 caller gets the result
            // unchanged.
            return (targetVersion < CURRENT_VERSION)
                    ? downgrade(result)
                    : result;
        }

        private static Object downgrade(Object data) {
            // Anything other than a StorageResult is returned as is.
            return (data instanceof StorageResult storageResult)
                    ? storageResult.downgrade()
                    : data;
        }

        private static Object upgrade(Object data) {
            // Only a SampleSetPB is rewritten; any other object is passed on untouched. The new
            // batch never carries metadata. It holds at most one annotations entry, one retirement
            // entry and one history set, each added only when the sample set has that content.
            if (data instanceof SampleSetProto.SampleSetPB sspb) {
                var dataBuilder = HistoryDataProto.BatchedHistoryDataPB.newBuilder()
                        .setTargetHistorian(sspb.getTargetHistorian());

                if (sspb.getAnnotationsCount() > 0)
                    dataBuilder.addAnnotations(toAnnotationsPB(sspb));

                // The retire flag alone decides this. The retirement list then takes every tag in
                // the sample set, not only the tags that have values.
                if (sspb.getIsretire())
                    dataBuilder.addRetirementTags(toRetirementTagsPB(sspb));

                if (sspb.getValuesCount() > 0)
                    dataBuilder.addHistorySets(toHistorySet(sspb));

                return dataBuilder.build();
            }

            return data;
        }

        /**
         * Copies each legacy annotation into the new annotation message field by field, keeping
         * list order.
         */
        private static HistoryDataProto.AnnotationsPB toAnnotationsPB(SampleSetProto.SampleSetPB sspb) {
            return HistoryDataProto.AnnotationsPB.newBuilder()
                    .addAllAnnotations(sspb.getAnnotationsList().stream()
                            .map(a -> HistoryDataProto.AnnotationPB.newBuilder()
                                    .setStorageId(a.getStorageId())
                                    .setPath(a.getPath())
                                    .setType(a.getType())
                                    .setRangeStart(a.getRangeStart())
                                    .setRangeEnd(a.getRangeEnd())
                                    .setData(a.getData())
                                    .setDeleted(a.getDeleted())
                                    .setLastUpdated(a.getLastUpdated())
                                    .build())
                            .toList())
                    .build();
        }

        private static HistoryDataProto.RetirementTagsPB toRetirementTagsPB(SampleSetProto.SampleSetPB sspb) {
            // The sample set's system id becomes the system name, the same value the history set
            // uses.
            return HistoryDataProto.RetirementTagsPB.newBuilder()
                    .setSystemName(sspb.getSystemId())
                    .addAllTagPaths(sspb.getTagsList().stream()
                            .map(SampleSetProto.TagPB::getTagPath)
                            .toList())
                    .build();
        }

        private static HistoryDataProto.HistorySetPB toHistorySet(SampleSetProto.SampleSetPB sspb) {
            // Fields are renamed in the new format: scan class name becomes tag group, sample rate
            // becomes execution rate, and the set timestamp becomes execution time.
            return HistoryDataProto.HistorySetPB.newBuilder()
                    .setSystemName(sspb.getSystemId())
                    .setProviderName(sspb.getProviderId())
                    .setTagGroupName(sspb.getScanclassName())
                    .setExecutionRate(sspb.getSamplerate())
                    .setExecutionTime(sspb.getTstamp())
                    .addAllTagValues(toHistoricalTagValues(sspb))
                    .build();
        }

        private static List<HistoryDataProto.HistoricalTagValuePB> toHistoricalTagValues(SampleSetProto.SampleSetPB sspb) {
            // Each values-map key is an index into the sample set's tag list, and each value under
            // it becomes one HistoricalTagValuePB carrying that tag's path, type, mode and
            // timestamp source. For example, key 2 with three values yields three messages, all
            // with the path of the tag at index 2. A key outside the tag list makes get throw.
            return sspb.getValuesMap().entrySet().stream()
                    .flatMap(e -> {
                        // The data type, interpolation mode and timestamp source enums are matched
                        // by numeric value, so each legacy enum number must also exist in the
                        // matching new enum.
                        var tag = sspb.getTagsList().get(e.getKey());
                        return e.getValue().getValuesList().stream()
                                .map(v -> HistoryDataProto.HistoricalTagValuePB.newBuilder()
                                .setValue(toValuePB(v))
                                .setTagPath(tag.getTagPath())
                                .setType(HistoryDataProto.DataTypePB.forNumber(tag.getType().getNumber()))
                                .setMode(HistoryDataProto.InterpolationModePB.forNumber(tag.getMode().getNumber()))
                                .setTimestampSource(HistoryDataProto.TimestampSourcePB.forNumber(tag.getTimesrc().getNumber()))
                                .build());
                    })
                    .toList();
        }

        private static HistoryDataProto.ValuePB toValuePB(SampleSetProto.ValuePB valuePB) {
            // Quality and timestamp are always copied, whatever kind of value is set.
            var valueBuilder = HistoryDataProto.ValuePB.newBuilder()
                    .setQuality(valuePB.getQuality())
                    .setTimestamp(valuePB.getTstamp());

            // At most one value is carried over, checked in the order double, integer, string. If
            // none is set, the result holds only quality and timestamp.
            if (valuePB.hasDval())
                valueBuilder.setDoubleValue(valuePB.getDval());
            else if (valuePB.hasIval())
                valueBuilder.setIntValue(valuePB.getIval());
            else if (valuePB.hasSval())
                valueBuilder.setStringValue(valuePB.getSval());

            return valueBuilder.build();
        }
    }
}
