/*
 * Converts AggregatedQueryOptions to and from AggregatedQueryOptionsPB bytes. Extended properties,
 * the quality level mask and the time window are always written. The time range and return size
 * are optional fields, observation exclusion is a flag, and the query keys form a repeated list.
 * Decode feeds each piece into an AggregatedQueryOptions.Builder and calls build once at the end,
 * while encode reads the same pieces back from the built options. An option therefore round trips
 * only if both methods handle it.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.protobuf.QueryOptionsProto;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

public class AggregatedQueryOptionsAdapter implements BinaryAdapter<AggregatedQueryOptions> {

    private static final AggregatedQueryOptionsAdapter INSTANCE = new AggregatedQueryOptionsAdapter();

    private AggregatedQueryOptionsAdapter() {
    }

    public static AggregatedQueryOptionsAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public AggregatedQueryOptions decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        try {

            QueryOptionsProto.AggregatedQueryOptionsPB aggregatedQueryOptionsPB =
                    QueryOptionsProto.AggregatedQueryOptionsPB.parseFrom(serialized);

            // The quality filter crosses the wire as its level mask alone, which is handed back to
            // the builder through applyQualityLevelMask.
            AggregatedQueryOptions.Builder builder = AggregatedQueryOptions.builder()
                    .addPropertyValues(HistorianRpcAdapterHelper.toPropertySet(aggregatedQueryOptionsPB.getExtendedPropertiesMap()))
                    .applyQualityLevelMask(aggregatedQueryOptionsPB.getQualityLevelMask())
                    .withTimeWindow(HistorianRpcAdapterHelper.toTimeWindow(aggregatedQueryOptionsPB.getTimeWindow()));

            // Encode writes the time range only when present, so an absent one keeps the builder defaults.
            if (aggregatedQueryOptionsPB.hasTimeRange()) {
                TimeRange timeRange = HistorianRpcAdapterHelper.fromTimeRangePB(aggregatedQueryOptionsPB.getTimeRange());
                builder.startTime(timeRange.startTime());
                builder.endTime(timeRange.endTime());
                // includeBounds takes no argument, so it is called only when the decoded range
                // asks for bounds. A false value leaves the builder untouched.
                if (timeRange.includeBounds()) {
                    builder.includeBounds();
                }
            }

            // Encode writes this flag only when it is true, so an unset field reads as false and
            // excludeObservations is not called.
            if (aggregatedQueryOptionsPB.getExcludeObservations()) {
                builder.excludeObservations();
            }

            // Without this check an unset field would read as 0 and be passed on as a real return
            // size.
            if (aggregatedQueryOptionsPB.hasReturnSize()) {
                builder.returnSize(aggregatedQueryOptionsPB.getReturnSize());
            }

            // Each key is decoded through AggregatedQueryKeyAdapter from its re-serialized bytes
            // and added in wire order. A failing key aborts the whole decode, and the catch below
            // wraps its exception again.
            aggregatedQueryOptionsPB.getKeysList().stream()
                    .map(key -> AggregatedQueryKeyAdapter.getInstance().decode(key.toByteArray(), context))
                    .forEach(builder::addQueryKey);

            return builder.build();

        } catch (Exception e) {

            throw new ProtoSerializationException("Error decoding AggregatedQueryOptions", e);
        }
    }

    @Override
    public byte[] encode(AggregatedQueryOptions any, SerializationContext context) throws ProtoSerializationException {

        QueryOptionsProto.AggregatedQueryOptionsPB.Builder builder =
                QueryOptionsProto.AggregatedQueryOptionsPB.newBuilder()
                        .putAllExtendedProperties(HistorianRpcAdapterHelper.toPropertiesMap(any.getExtendedProperties()))
                        .setQualityLevelMask(any.getQualityLevelFilter().levelMask())
                        .setTimeWindow(HistorianRpcAdapterHelper.toTimeWindowPB(any.getTimeWindow()));

        any.getTimeRange().ifPresent(timeRange -> builder.setTimeRange(HistorianRpcAdapterHelper.toTimeRangePB(timeRange)));

        any.getReturnSize().ifPresent(builder::setReturnSize);

        // Writing false is skipped because an unset flag already decodes as false.
        if (any.areObservationsExcluded()) {
            builder.setExcludeObservations(true);
        }

        // Keys are mapped with the same helper that AggregatedQueryKeyAdapter.encode uses, so that
        // adapter's decode can read them.
        any.getQueryKeys().stream()
                .map(HistorianRpcAdapterHelper::toAggregatedQueryKeyPB)
                .forEach(builder::addKeys);

        return builder.build().toByteArray();
    }
}
