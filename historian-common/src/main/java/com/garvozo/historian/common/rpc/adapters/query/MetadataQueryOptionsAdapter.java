/*
 * Converts MetadataQueryOptions to and from MetadataQueryOptionsPB bytes. encode flattens the
 * extended properties and the metadata filter into maps and converts each query key through the
 * shared helper. It sets return size and time range only when the options hold them. decode
 * reverses this through the options builder and splits the message's time range back into start
 * time, end time and the include-bounds flag. The presence checks on each side mirror each other,
 * so an absent optional value stays absent across a round trip.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto.MetadataQueryOptionsPB;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

import static com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper.fromTimeRangePB;
import static com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper.toPropertySet;

public class MetadataQueryOptionsAdapter implements BinaryAdapter<MetadataQueryOptions> {

    private static final MetadataQueryOptionsAdapter INSTANCE = new MetadataQueryOptionsAdapter();

    private MetadataQueryOptionsAdapter() { }

    public static MetadataQueryOptionsAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * Every failure is wrapped in ProtoSerializationException, including one from key conversion
     * or from the builder.
     */
    @Override
    public MetadataQueryOptions decode(byte[] serialized, DeserializationContext deserializationContext)
            throws ProtoSerializationException {

        try {
            MetadataQueryOptionsPB metadataQueryOptionsPB = MetadataQueryOptionsPB.parseFrom(serialized);
            MetadataQueryOptions.Builder builder = MetadataQueryOptions.builder()
                    .addPropertyValues(toPropertySet(metadataQueryOptionsPB.getExtendedPropertiesMap()))
                    .addMetadataFilter(toPropertySet(metadataQueryOptionsPB.getMetadataPropertyFilterMap()));
            metadataQueryOptionsPB.getKeysList()
                    .stream()
                    .map(HistorianRpcAdapterHelper::toMetadataKey)
                    .forEach(builder::addQueryKey);

            // Return size is applied only when the message carries it, so an unset field leaves
            // the builder's own default in place instead of forcing zero.
            if (metadataQueryOptionsPB.hasReturnSize()) {
                builder.returnSize(metadataQueryOptionsPB.getReturnSize());
            }

            // The builder takes the bounds as separate calls, so the decoded range is taken apart.
            // includeBounds takes no argument, so it is called only when the flag is true.
            if (metadataQueryOptionsPB.hasTimeRange()) {
                TimeRange timeRange = fromTimeRangePB(metadataQueryOptionsPB.getTimeRange());
                builder.startTime(timeRange.startTime());
                builder.endTime(timeRange.endTime());
                if (timeRange.includeBounds()) {
                    builder.includeBounds();
                }
            }
            return builder.build();
        }
        catch (Exception e) {
            throw new ProtoSerializationException("Error decoding MetadataQueryOptions", e);
        }
    }

    /**
     * Return size and time range are Optionals. An empty one leaves its field unset in the
     * message, and decode detects that through hasReturnSize and hasTimeRange. Keys are added in
     * the order getQueryKeys returns them.
     */
    @Override
    public byte[] encode(MetadataQueryOptions any, SerializationContext serializationContext)
            throws ProtoSerializationException {

        MetadataQueryOptionsPB.Builder builder = MetadataQueryOptionsPB.newBuilder()
                .putAllExtendedProperties(HistorianRpcAdapterHelper.toPropertiesMap(any.getExtendedProperties()))
                .putAllMetadataPropertyFilter(HistorianRpcAdapterHelper.toPropertiesMap(any.getPropertyFilter()));
        any.getQueryKeys()
                .stream()
                .map(HistorianRpcAdapterHelper::toMetadataKeyPB)
                .forEach(builder::addKeys);
        any.getReturnSize()
                .ifPresent(builder::setReturnSize);
        any.getTimeRange()
                .ifPresent(timeRange -> builder.setTimeRange(HistorianRpcAdapterHelper.toTimeRangePB(timeRange)));

        return builder.build().toByteArray();
    }
}
