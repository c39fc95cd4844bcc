// Stand-in for the host platform: the protobuf form of tag history data sent between gateways.
package com.garvozo.ignition.gateway.storeforward.serialization.util;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.MetadataPersistentData;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

public final class HistorySerializerHelper {

    private static final Gson GSON = TagGson.create();

    public static final PersistentSerializer<AnnotationPersistentData, HistoryDataProto.AnnotationsPB> ANNOTATIONS =
        new PersistentSerializer<>() {
            @Override
            public HistoryDataProto.AnnotationsPB toProtoMessage(AnnotationPersistentData data, Object context) {
                HistoryDataProto.AnnotationsPB.Builder builder = HistoryDataProto.AnnotationsPB.newBuilder();
                data.forEach(annotation -> builder.addAnnotations(toAnnotationPB(annotation)));
                return builder.build();
            }

            @Override
            public AnnotationPersistentData fromProtoMessage(HistoryDataProto.AnnotationsPB message, Object context) {
                AnnotationPersistentData data = new AnnotationPersistentData();
                message.getAnnotationsList().forEach(pb -> data.add(fromAnnotationPB(pb)));
                return data;
            }
        };

    public static final PersistentSerializer<MetadataPersistentData, HistoryDataProto.MetadataPB> METADATA =
        new PersistentSerializer<>() {
            @Override
            public HistoryDataProto.MetadataPB toProtoMessage(MetadataPersistentData data, Object context) {
                return HistoryDataProto.MetadataPB.newBuilder()
                    .setPath(data.source().toString())
                    .setTimestamp(data.timestamp().toEpochMilli())
                    .setQuality(data.quality().getCode())
                    .setProperties(GSON.toJson(data.value(), PropertySet.class))
                    .build();
            }

            @Override
            public MetadataPersistentData fromProtoMessage(HistoryDataProto.MetadataPB message, Object context)
                throws DeserializeException {
                try {
                    return new MetadataPersistentData(
                        GSON.fromJson(message.getProperties(), PropertySet.class),
                        new QualityCode(message.getQuality(), null),
                        Instant.ofEpochMilli(message.getTimestamp()),
                        QualifiedPath.parse(message.getPath()));
                } catch (Exception e) {
                    throw new DeserializeException("Undecodable metadata of " + message.getPath(), e);
                }
            }
        };

    public static final PersistentSerializer<TagRetirementList, HistoryDataProto.RetirementTagsPB> RETIREMENTS =
        new PersistentSerializer<>() {
            @Override
            public HistoryDataProto.RetirementTagsPB toProtoMessage(TagRetirementList data, Object context) {
                HistoryDataProto.RetirementTagsPB.Builder builder = HistoryDataProto.RetirementTagsPB.newBuilder()
                    .setSystemName(data.getGatewayName() == null ? "" : data.getGatewayName());
                data.forEach(path -> builder.addTagPaths(path.toString()));
                return builder.build();
            }

            @Override
            public TagRetirementList fromProtoMessage(HistoryDataProto.RetirementTagsPB message, Object context) {
                TagRetirementList list = new TagRetirementList(message.getSystemName());
                message.getTagPathsList().forEach(path -> list.add(TagPathParser.parseSafe(path)));
                return list;
            }
        };

    private HistorySerializerHelper() {
    }

    public static HistoryDataProto.HistorySetPB fromHistorySetToProto(TagGroupHistorySet set, String systemName) {
        HistoryDataProto.HistorySetPB.Builder builder = HistoryDataProto.HistorySetPB.newBuilder()
            .setSystemName(systemName)
            .setProviderName(set.getProviderName())
            .setTagGroupName(set.getTagGroupName())
            .setExecutionRate(set.getTagGroupRate())
            .setExecutionTime(set.getExecutionTime().getTime());
        for (HistoricalTagValue value : set) {
            DataType type = value.getTypeClass().getDataType();
            HistoryDataProto.ValuePB.Builder valuePB = HistoryDataProto.ValuePB.newBuilder()
                .setQuality(value.getQuality().getCode())
                .setTimestamp(value.getTimestamp().getTime());
            Object raw = value.getValue();
            if (raw instanceof Date date) {
                valuePB.setIntValue(date.getTime());
            } else if (raw instanceof Number number && value.getTypeClass() == DataTypeClass.Float) {
                valuePB.setDoubleValue(number.doubleValue());
            } else if (raw instanceof Number number) {
                valuePB.setIntValue(number.longValue());
            } else if (raw instanceof Boolean bool) {
                valuePB.setIntValue(bool ? 1 : 0);
            } else if (raw != null) {
                valuePB.setStringValue(raw.toString());
            }
            builder.addTagValues(HistoryDataProto.HistoricalTagValuePB.newBuilder()
                .setTagPath(value.getSource().toString())
                .setType(HistoryDataProto.DataTypePB.forNumber(type.getIntValue()))
                .setMode(HistoryDataProto.InterpolationModePB.forNumber(
                    value.getInterpolationMode().getConcreteMode(value.getTypeClass()).ordinal()))
                .setTimestampSource(HistoryDataProto.TimestampSourcePB.forNumber(value.getTimestampSource().ordinal()))
                .setValue(valuePB));
        }
        return builder.build();
    }

    public static TagGroupHistorySet fromProtoToHistorySet(HistoryDataProto.HistorySetPB pb) {
        BasicTagGroupHistorySet set = new BasicTagGroupHistorySet(pb.getSystemName(), pb.getProviderName(),
            pb.getTagGroupName(), pb.getExecutionRate(), new Date(pb.getExecutionTime()));
        for (HistoryDataProto.HistoricalTagValuePB tagValue : pb.getTagValuesList()) {
            DataTypeClass typeClass = DataType.fromIntValue(tagValue.getTypeValue()).getTypeClass();
            HistoryDataProto.ValuePB valuePB = tagValue.getValue();
            Object value = switch (valuePB.getValueCase()) {
                case DOUBLEVALUE -> valuePB.getDoubleValue();
                case INTVALUE -> typeClass == DataTypeClass.DateTime ? new Date(valuePB.getIntValue()) : (Object) valuePB.getIntValue();
                case STRINGVALUE -> valuePB.getStringValue();
                case VALUE_NOT_SET -> null;
            };
            TagPath path = TagPathParser.parseSafe(tagValue.getTagPath());
            set.add(new PackedHistoricalQualifiedValue(path, typeClass,
                InterpolationMode.values()[tagValue.getModeValue()],
                TimestampSource.values()[tagValue.getTimestampSourceValue()],
                new BasicQualifiedValue(value, new QualityCode(valuePB.getQuality(), null), new Date(valuePB.getTimestamp()))));
        }
        return set;
    }

    public static HistoryDataProto.AnnotationPB toAnnotationPB(Annotation annotation) {
        HistoryDataProto.AnnotationPB.Builder builder = HistoryDataProto.AnnotationPB.newBuilder()
            .setPath(annotation.getPath() == null ? "" : annotation.getPath().toString())
            .setType(annotation.getType() == null ? "" : annotation.getType())
            .setData(annotation.getData() == null ? "" : annotation.getData())
            .setDeleted(annotation.isDeleted());
        if (annotation.getStorageId() != null) {
            builder.setStorageId(annotation.getStorageId().toString());
        }
        if (annotation.getRangeStart() != null) {
            builder.setRangeStart(annotation.getRangeStart().getTime());
        }
        if (annotation.getRangeEnd() != null) {
            builder.setRangeEnd(annotation.getRangeEnd().getTime());
        }
        if (annotation.getLastUpdated() != null) {
            builder.setLastUpdated(annotation.getLastUpdated().getTime());
        }
        return builder.build();
    }

    public static Annotation fromAnnotationPB(HistoryDataProto.AnnotationPB pb) {
        Annotation.Builder builder = Annotation.newBuilder()
            .path(pb.getPath().isEmpty() ? null : QualifiedPath.parseSafe(pb.getPath()))
            .type(pb.getType())
            .data(pb.getData())
            .start(pb.getRangeStart() == 0 ? null : new Date(pb.getRangeStart()))
            .end(pb.getRangeEnd() == 0 ? null : new Date(pb.getRangeEnd()))
            .lastUpdated(pb.getLastUpdated() == 0 ? null : new Date(pb.getLastUpdated()));
        if (!pb.getStorageId().isEmpty()) {
            builder.storageId(UUID.fromString(pb.getStorageId()));
        }
        if (pb.getDeleted()) {
            builder.delete();
        }
        return builder.build();
    }
}
