/*
 * Static conversions in both directions between historian model objects and the protobuf messages
 * sent over RPC. Single values travel as a GenericObjectPB tagged with a DataType int value. The
 * qualified-value and metadata-property converters build on toGenericObjectPB and toJavaObject.
 * Missing values use negative sentinels, such as a -1 type tag or -1 epoch millis, which readers
 * turn back into null, or into the current time for a qualified-value timestamp. Paths cross the
 * wire as their string form inside a QualifiedPathPB, and each decoder reverses its matching
 * encoder.
 */
package com.garvozo.historian.common.rpc.adapters.util;

import com.garvozo.historian.common.model.LegacyAggregateAdapter;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.TimeWindow;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.historian.common.protobuf.AggregationTypeProto.AggregationTypePB;
import com.garvozo.historian.common.protobuf.BasicQualifiedValueProto.BasicQualifiedValuePB;
import com.garvozo.historian.common.protobuf.ComplexPointProto.AnnotationPointPB;
import com.garvozo.historian.common.protobuf.ComplexPointProto.ComplexPointPB;
import com.garvozo.historian.common.protobuf.ComplexPointProto.MetadataPointPB;
import com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.AnnotationQueryKeyPB;
import com.garvozo.historian.common.protobuf.ComplexQueryKeysProto.MetadataQueryKeyPB;
import com.garvozo.historian.common.protobuf.DataPointQueryKeysProto;
import com.garvozo.historian.common.protobuf.DataPointQueryKeysProto.AggregatedQueryKeyPB;
import com.garvozo.historian.common.protobuf.FillModeProto.FillModePB;
import com.garvozo.historian.common.protobuf.GenericObjectProto.GenericObjectPB;
import com.garvozo.historian.common.protobuf.TimeRangeProto.TimeRangePB;
import com.garvozo.historian.common.protobuf.TimeWindowProto;
import com.garvozo.historian.common.protobuf.TimeWindowProto.TimeWindowPB;
import com.garvozo.historian.common.protobuf.TimeWindowProto.WindowUnit;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto.QualifiedPathPB;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto.QualityCodePB;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class HistorianRpcAdapterHelper {

    private HistorianRpcAdapterHelper() {}

    /**
     * Places the value in one of three payload fields by its type class: integers and DateTime
     * millis go in intValue, floats in doubleValue and strings in stringValue. The DataType int
     * value goes in the tag, so toJavaObject can choose the field and the Java type. For example,
     * 5 whose DataType has the Integer class becomes that type's tag plus intValue 5.
     */
    public static GenericObjectPB toGenericObjectPB(@Nullable Object value)
        throws ProtoSerializationException {

        // A null value is marked only by the -1 tag, which toJavaObject reads back as null.
        if (value == null) {
            return GenericObjectPB.newBuilder()
                .setDataTypeIntValue(-1)
                .build();
        }

        // getTypeForClass can return null for a class with no DataType, so both lookups go through
        // Optional.
        DataType dataType = DataType.getTypeForClass(value.getClass());
        DataTypeClass typeClass = Optional.ofNullable(dataType)
            .map(DataType::getTypeClass)
            .orElse(null);

        GenericObjectPB.Builder builder = GenericObjectPB.newBuilder()
            .setDataTypeIntValue(Optional.ofNullable(dataType)
                .map(DataType::getIntValue)
                .orElse(-1));

        // A class with no DataType is written with tag -1 and intValue -1. Because the tag is
        // negative, toJavaObject decodes it as null, so such a value comes back as null rather
        // than causing an exception.
        if (dataType == null) {
            return builder.setIntValue(-1)
                .build();
        }

        switch (typeClass) {
            case Integer ->
                builder.setIntValue(TypeUtilities.toLong(value));
            case Float ->
                builder.setDoubleValue(TypeUtilities.toDouble(value));
            case String ->
                builder.setStringValue(TypeUtilities.toStringLocalized(value));
            // This branch casts to Date, so a value of this type class that is not a Date throws
            // ClassCastException.
            case DateTime ->
                builder.setIntValue(((Date) value).getTime());
            // Reached by any type class that has no payload field here, such as DataSet.
            default -> throw new ProtoSerializationException("Unsupported data type: " + dataType);
        }

        return builder.build();
    }

    /**
     * Reverses toGenericObjectPB: the tag selects the payload field, and the final coerce turns
     * the raw field into the tag's Java type.
     */
    public static @Nullable Object toJavaObject(GenericObjectPB objectPB) throws ProtoSerializationException {

        int dataTypeIntValue = objectPB.getDataTypeIntValue();
        // A negative tag is the sentinel written for a null value or for a class with no DataType.
        if (dataTypeIntValue < 0) {
            return null;
        }

        DataType dataType = DataType.fromIntValue(dataTypeIntValue);
        DataTypeClass typeClass = dataType.getTypeClass();

        // This switch expression has no default, so it must name every DataTypeClass constant, and
        // adding a constant stops it compiling until a case is added.
        Object value = switch (typeClass) {
            // intValue is a long on the wire, so it is narrowed to the declared type, for example
            // a long 7 back to an Integer 7.
            case Integer -> TypeUtilities.coerce(objectPB.getIntValue(), dataType.getJavaType());
            case Float -> objectPB.getDoubleValue();
            case String -> objectPB.getStringValue();
            case DateTime -> {
                // A negative millisecond count counts as an absent date and yields null.
                if (objectPB.getIntValue() < 0) {
                    yield null;
                } else {
                    yield new Date(objectPB.getIntValue());
                }
            }
            case DataSet -> throw new ProtoSerializationException("DataSet not supported in GenericObjectPB");
        };

        // Coerces again so that the Float and String branches also end up as the tag's Java type.
        return TypeUtilities.coerce(value, dataType.getJavaType());
    }

    public static QualifiedPathPB toQualifiedPathPB(QualifiedPath path) {
        return QualifiedPathPB.newBuilder()
            .setAsString(path.toString())
            .build();
    }

    /**
     * The timestamp is sent as epoch millis, and the value goes through toGenericObjectPB, so that
     * method's type rules and exceptions apply here.
     */
    public static BasicQualifiedValuePB toBasicQualifiedValuePB(QualifiedValue value) {
        return BasicQualifiedValuePB.newBuilder()
            .setQualityCode(toQualityCodePB(value.getQuality()))
            .setTimestamp(value.getTimestamp().getTime())
            .setObject(toGenericObjectPB(value.getValue()))
            .build();
    }

    public static QualityCodePB toQualityCodePB(QualityCode qc) {
        QualityCodePB.Builder builder = QualityCodePB.newBuilder()
            .setCode(qc.getCode());
        // Protobuf setters reject null, so the message is set only when one is present.
        if (qc.getDiagnosticMessage() != null) {
            builder.setDiagnosticMsg(qc.getDiagnosticMessage());
        }
        return builder.build();
    }

    /**
     * Reverses toBasicQualifiedValuePB, except that a negative timestamp is replaced by the time
     * of decoding.
     */
    public static BasicQualifiedValue toBasicQualifiedValue(BasicQualifiedValuePB valuePB)
        throws ProtoSerializationException {

        return new BasicQualifiedValue(
            toJavaObject(valuePB.getObject()),
            toQualityCode(valuePB.getQualityCode()),
            valuePB.getTimestamp() < 0 ? new Date() : new Date(valuePB.getTimestamp())
        );
    }

    public static QualityCode toQualityCode(QualityCodePB qcPB) {
        // getDiagnosticMsg returns an empty string when the field was never set, so a null message
        // on the sending side arrives as "".
        return new QualityCode(qcPB.getCode(), qcPB.getDiagnosticMsg());
    }

    /**
     * Reverses toAnnotationPB. The start time is taken as given, while the end time and
     * last-updated time go through fromProtoMilliToInstant, so the -1 written for an empty
     * Optional becomes null. The source is rebuilt with toPathFromHistoricalString from the string
     * that toQualifiedPathPB wrote.
     */
    public static AnnotationPoint fromAnnotationPB(AnnotationPointPB annotationPB) {

        return AnnotationPoint.builder()
            .identifier(annotationPB.getIdentifier())
            .source(QualifiedPathUtils.toPathFromHistoricalString(annotationPB.getSource().getAsString()))
            .author(annotationPB.getAuthor())
            .notes(annotationPB.getNotes())
            .annotationType(annotationPB.getType())
            .startTime(Instant.ofEpochMilli(annotationPB.getStartTime()))
            .endTime(fromProtoMilliToInstant(annotationPB.getEndTime()))
            .lastUpdated(fromProtoMilliToInstant(annotationPB.getLastUpdated()))
            .build();
    }

    /**
     * An empty end time or last-updated time is written as -1, and the identifier is sent as its
     * string form.
     */
    public static AnnotationPointPB toAnnotationPB(AnnotationPoint ann) {
        return AnnotationPointPB.newBuilder()
            .setIdentifier(ann.identifier().toString())
            .setStartTime(ann.timestamp().toEpochMilli())
            .setEndTime(ann.endTime().map(Instant::toEpochMilli).orElse(-1L))
            .setSource(toQualifiedPathPB(ann.source()))
            .setAuthor(ann.value().author())
            .setType(ann.value().type())
            .setNotes(ann.value().notes())
            .setLastUpdated(ann.lastUpdated().map(Instant::toEpochMilli).orElse(-1L))
            .build();
    }

    /**
     * toPropertiesMap drops properties whose value is null, so they are missing after a round
     * trip.
     */
    public static MetadataPointPB toMetadataPointPB(MetadataPoint point) {
        return MetadataPointPB.newBuilder()
            .setSource(toQualifiedPathPB(point.source()))
            .setTimestamp(point.timestamp().toEpochMilli())
            .putAllProperties(toPropertiesMap(point.value()))
            .build();
    }

    public static MetadataPoint fromMetadataPointPB(MetadataPointPB metadataPB) {
        // Uses parseSafe here, whereas annotation sources and query keys go through
        // toPathFromHistoricalString.
        QualifiedPath path = QualifiedPath.parseSafe(metadataPB.getSource().getAsString());
        Instant timestamp = Instant.ofEpochMilli(metadataPB.getTimestamp());
        PropertySet data = toPropertySet(metadataPB.getPropertiesMap());

        return MetadataPoint.builder()
            .source(path)
            .timestamp(timestamp)
            .values(data)
            .build();
    }

    /**
     * Picks the variant by which field is set, testing annotation first, and throws
     * IllegalArgumentException when neither is set.
     */
    public static ComplexPoint<?> fromComplexPB(ComplexPointPB complexPB) {
        if (complexPB.hasAnnotationPoint()) {
            return fromAnnotationPB(complexPB.getAnnotationPoint());
        } else if (complexPB.hasMetadataPoint()) {
            return fromMetadataPointPB(complexPB.getMetadataPoint());
        } else {
            throw new IllegalArgumentException("Unsupported ComplexPoint type");
        }
    }

    /**
     * Only AnnotationPoint and MetadataPoint are handled; any other ComplexPoint subtype throws
     * IllegalArgumentException.
     */
    public static ComplexPointPB toComplexPointPB(ComplexPoint<?> cp) {
        ComplexPointPB.Builder builder = ComplexPointPB.newBuilder();

        if (cp instanceof AnnotationPoint ap) {
            builder.setAnnotationPoint(toAnnotationPB(ap));
        } else if (cp instanceof MetadataPoint mp) {
            builder.setMetadataPoint(toMetadataPointPB(mp));
        } else {
            throw new IllegalArgumentException("Unsupported ComplexPoint type: " + cp.getClass());
        }
        return builder.build();
    }


    /**
     * Negative millis mean "absent": -1 gives null and 0 gives the epoch, so an instant before
     * 1970 can't be carried in a field read this way.
     */
    public static @Nullable Instant fromProtoMilliToInstant(long epochMilli) {
        return epochMilli < 0 ? null : Instant.ofEpochMilli(epochMilli);
    }

    /**
     * Restores millisecond precision only, because toTimeRangePB dropped any finer part.
     */
    public static TimeRange fromTimeRangePB(TimeRangePB timeRangePB) {
        return TimeRange.create(
            Instant.ofEpochMilli(timeRangePB.getStartTime()),
            Instant.ofEpochMilli(timeRangePB.getEndTime()),
            timeRangePB.getIncludeBounds()
        );
    }

    /**
     * toEpochMilli truncates to whole milliseconds and throws ArithmeticException for an instant
     * too far from the epoch to fit in a long.
     */
    public static TimeRangePB toTimeRangePB(TimeRange timeRange) {
        return TimeRangePB.newBuilder()
            .setStartTime(timeRange.startTime().toEpochMilli())
            .setEndTime(timeRange.endTime().toEpochMilli())
            .setIncludeBounds(timeRange.includeBounds())
            .build();
    }

    /**
     * Each entry's property type is the runtime class of its decoded value, or Object.class when
     * it decodes to null. For example, an entry "units" whose tag's Java type is String becomes a
     * String-typed property holding that string.
     */
    public static PropertySet toPropertySet(Map<String, GenericObjectPB> propertiesMap) {
        BasicPropertySet propertySet = new BasicPropertySet();

        propertiesMap.entrySet()
            .stream()
            .map(entry -> {
                String key = entry.getKey();
                Object value = toJavaObject(entry.getValue());

                return PropertyValue.of(
                    new BasicProperty(key, value == null ? Object.class : value.getClass()),
                    value
                );
            })
            .forEach(propertySet::set);

        return propertySet;
    }

    /**
     * Keys the map by property name and skips null values. Each value goes through
     * toGenericObjectPB, so an unsupported type throws.
     */
    public static Map<String, GenericObjectPB> toPropertiesMap(PropertySet data) {

        HashMap<String, GenericObjectPB> propertiesMap = new HashMap<>();

        for (PropertyValue propertyValue : data) {
            Object value = propertyValue.getValue();
            if (value == null) {
                continue;
            }

            propertiesMap.put(propertyValue.getProperty().getName(), toGenericObjectPB(propertyValue.getValue()));
        }

        return propertiesMap;
    }

    /**
     * The size is copied as is, and the unit goes through toWindowUnit, which throws for any
     * ChronoUnit it doesn't map.
     */
    public static TimeWindowProto.TimeWindowPB toTimeWindowPB(TimeWindow window) {

        return TimeWindowPB.newBuilder()
            .setSize(window.size())
            .setUnit(toWindowUnit(window.unit()))
            .build();
    }

    public static TimeWindow toTimeWindow(TimeWindowPB windowPB) {
        return TimeWindow.of(
            windowPB.getSize(),
            toChronoUnit(windowPB.getUnit())
        );
    }

    /**
     * Maps the eight ChronoUnits from MILLIS to YEARS one to one; any other, such as NANOS or
     * HALF_DAYS, throws IllegalArgumentException.
     */
    private static WindowUnit toWindowUnit(ChronoUnit unit) {

        return switch (unit) {
            case MILLIS -> WindowUnit.MILLIS;
            case SECONDS -> WindowUnit.SECONDS;
            case MINUTES -> WindowUnit.MINUTES;
            case HOURS -> WindowUnit.HOURS;
            case DAYS -> WindowUnit.DAYS;
            case WEEKS -> WindowUnit.WEEKS;
            case MONTHS -> WindowUnit.MONTHS;
            case YEARS -> WindowUnit.YEARS;
            default -> throw new IllegalArgumentException("Unsupported unit: " + unit);
        };
    }

    /**
     * UNRECOGNIZED is the constant protobuf returns for an enum number not defined in the compiled
     * message type, so such a unit fails here instead of being mapped.
     */
    private static ChronoUnit toChronoUnit(WindowUnit unit) {
        return switch (unit) {
            case MILLIS -> ChronoUnit.MILLIS;
            case SECONDS -> ChronoUnit.SECONDS;
            case MINUTES -> ChronoUnit.MINUTES;
            case HOURS -> ChronoUnit.HOURS;
            case DAYS -> ChronoUnit.DAYS;
            case WEEKS -> ChronoUnit.WEEKS;
            case MONTHS -> ChronoUnit.MONTHS;
            case YEARS -> ChronoUnit.YEARS;
            case UNRECOGNIZED -> throw new IllegalArgumentException("Unrecognized unit");
        };
    }

    /**
     * A key carries only its path, as a string, which toMetadataKey parses back with
     * toPathFromHistoricalString.
     */
    public static MetadataQueryKeyPB toMetadataKeyPB(MetadataQueryKey key) {

        return MetadataQueryKeyPB.newBuilder()
            .setIdentifier(toQualifiedPathPB(key.identifier()))
            .build();
    }

    public static MetadataQueryKey toMetadataKey(MetadataQueryKeyPB keyPB) {
        return new MetadataQueryKey(QualifiedPathUtils.toPathFromHistoricalString(keyPB.getIdentifier()
            .getAsString()));
    }

    public static AnnotationQueryKey toAnnotationKey(AnnotationQueryKeyPB keyPB) {
        return new AnnotationQueryKey(QualifiedPathUtils.toPathFromHistoricalString(keyPB.getIdentifier()
            .getAsString()));
    }

    /**
     * Mirror of toAnnotationKey: only the identifier path is sent, as its string form.
     */
    public static AnnotationQueryKeyPB toAnnotationKeyPB(AnnotationQueryKey key) {
        return AnnotationQueryKeyPB.newBuilder()
            .setIdentifier(toQualifiedPathPB(key.identifier()))
            .build();
    }

    /**
     * Sends the aggregation type with its identifier, data type tag (-1 when absent), description
     * text and name, and sends the fill mode by its name.
     */
    public static AggregatedQueryKeyPB toAggregatedQueryKeyPB(AggregatedQueryKey key) {
        return AggregatedQueryKeyPB.newBuilder()
            .setSource(toQualifiedPathPB(key.source()))
            .setAggregationType(AggregationTypePB.newBuilder()
                .setIdentifier(key.aggregationType().identifier())
                .setDataTypeIntValue(key.aggregationType()
                    .dataType()
                    .map(DataType::getIntValue)
                    .orElse(-1))
                .setDescription(key.aggregationType().description().toString())
                .setName(key.aggregationType().name())
                .build())
            .setFillMode(FillModePB.newBuilder()
                .setMode(key.fillMode().name())
                .build())
            .build();
    }

    /**
     * Reads back only the aggregation identifier: AggregationMode.fromId rebuilds the aggregate,
     * and the name, description and data type tag sent by toAggregatedQueryKeyPB are not used.
     */
    public static AggregatedQueryKey toAggregatedQueryKey(DataPointQueryKeysProto.AggregatedQueryKeyPB key) throws IOException {
        // Uses QualifiedPath.parse, unlike the metadata and annotation keys, which use
        // toPathFromHistoricalString.
        QualifiedPath source = QualifiedPath.parse(key.getSource().getAsString());

        LegacyAggregateAdapter aggregate = LegacyAggregateAdapter.of(
            AggregationMode.fromId(key.getAggregationType().getIdentifier())
        );

        // Looks up the fill mode by the name string that toAggregatedQueryKeyPB wrote;
        // requireNonNullElse substitutes DERIVED when the lookup returns null.
        FillMode fillMode = Objects.requireNonNullElse(
            FillMode.valueOf(key.getFillMode().getMode()),
            FillMode.DERIVED
        );

        return new AggregatedQueryKey(
            source,
            aggregate,
            fillMode
        );
    }
}
