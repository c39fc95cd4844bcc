/*
 * Converts RawQueryOptions to and from RawQueryOptionsPB bytes. encode copies the extended
 * properties, the quality level mask, the optional time range and return size, the
 * exclude-observations flag, and each query key's source path. decode replays these onto the
 * options builder and decodes each key through RawQueryKeyAdapter, so key parsing lives in one
 * place.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.common.protobuf.DataPointQueryKeysProto.RawQueryKeyPB;
import com.garvozo.historian.common.protobuf.QueryOptionsProto.RawQueryOptionsPB;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

import static com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper.fromTimeRangePB;

public class RawQueryOptionsAdapter implements BinaryAdapter<RawQueryOptions> {

    private static final RawQueryOptionsAdapter INSTANCE = new RawQueryOptionsAdapter();

    private RawQueryOptionsAdapter() { }

    public static RawQueryOptionsAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public RawQueryOptions decode(byte[] serialized, DeserializationContext deserializationContext)
            throws ProtoSerializationException {

        try {
            RawQueryOptionsPB rawQueryOptionsPB = RawQueryOptionsPB.parseFrom(serialized);

            // The quality mask is applied even when the message never set it, in which case the
            // builder receives the field's default value.
            RawQueryOptions.Builder builder = RawQueryOptions.builder()
                    .addPropertyValues(HistorianRpcAdapterHelper.toPropertySet(rawQueryOptionsPB.getExtendedPropertiesMap()))
                    .applyQualityLevelMask(rawQueryOptionsPB.getQualityLevelMask());

            // The time range is unpacked the same way as in the metadata options: start and end
            // are set separately, and includeBounds is called only when the flag is true.
            if (rawQueryOptionsPB.hasTimeRange()) {
                TimeRange timeRange = fromTimeRangePB(rawQueryOptionsPB.getTimeRange());
                builder.startTime(timeRange.startTime());
                builder.endTime(timeRange.endTime());
                if (timeRange.includeBounds()) {
                    builder.includeBounds();
                }
            }
            // excludeObservations takes no argument, so only a true flag is acted on. A false
            // flag, including an unset field, leaves the builder untouched.
            if (rawQueryOptionsPB.getExcludeObservations()) {
                builder.excludeObservations();
            }
            if (rawQueryOptionsPB.hasReturnSize()) {
                builder.returnSize(rawQueryOptionsPB.getReturnSize());
            }
            // Each key message is serialized back to bytes and passed to
            // RawQueryKeyAdapter.decode, so keys follow that adapter's parsing. A key that fails
            // is caught by the outer catch and reported as a RawQueryOptions error, with the key
            // failure as its cause.
            rawQueryOptionsPB.getKeysList().stream()
                    .map(key -> RawQueryKeyAdapter.getInstance().decode(key.toByteArray(), deserializationContext))
                    .forEach(builder::addQueryKey);

            return builder.build();
        }
        catch (Exception e) {
            throw new ProtoSerializationException("Error decoding RawQueryOptions", e);
        }
    }

    /**
     * Optional values are written only when present, and the flag only when it is true. This
     * matches the has-checks and the flag check in decode.
     */
    @Override
    public byte[] encode(RawQueryOptions any, SerializationContext serializationContext)
            throws ProtoSerializationException {

        RawQueryOptionsPB.Builder builder = RawQueryOptionsPB.newBuilder()
                .putAllExtendedProperties(HistorianRpcAdapterHelper.toPropertiesMap(any.getExtendedProperties()))
                .setQualityLevelMask(any.getQualityLevelFilter().levelMask());

        any.getTimeRange()
                .ifPresent(timeRange -> builder.setTimeRange(HistorianRpcAdapterHelper.toTimeRangePB(timeRange)));
        any.getReturnSize()
                .ifPresent(builder::setReturnSize);
        if (any.areObservationsExcluded()) {
            builder.setExcludeObservations(true);
        }

        // Key messages are built inline with the same source conversion that
        // RawQueryKeyAdapter.encode uses, so keys encoded here and keys encoded there have the
        // same shape.
        any.getQueryKeys()
                .stream()
                .map(key -> RawQueryKeyPB.newBuilder()
                        .setSource(HistorianRpcAdapterHelper.toQualifiedPathPB(key.source())).build())
                .forEach(builder::addKeys);

        return builder.build().toByteArray();
    }
}
