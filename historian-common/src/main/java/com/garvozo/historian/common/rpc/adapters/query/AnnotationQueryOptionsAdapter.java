/*
 * Decoding starts a builder from the extended properties, adds every query key in wire order, then
 * applies each optional piece before a single build call. Encoding walks the same pieces from the
 * built options into the message builder. Keys are mapped directly with HistorianRpcAdapterHelper
 * rather than through AnnotationQueryKeyAdapter, but both rely on the same toAnnotationKey and
 * toAnnotationKeyPB pair. Any failure while decoding, including a bad key, is reported as one
 * ProtoSerializationException naming AnnotationQueryOptions.
 */
package com.garvozo.historian.common.rpc.adapters.query;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.protobuf.ComplexQueryOptionsProto;
import com.garvozo.historian.common.protobuf.TypeFilterProto.TypeFilterPB;
import com.garvozo.historian.common.rpc.adapters.util.HistorianRpcAdapterHelper;
import com.garvozo.ignition.common.rpc.proto.BinaryAdapter;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;

import java.util.Arrays;

/**
 * Converts AnnotationQueryOptions to and from AnnotationQueryOptionsPB bytes. Return size, time
 * range and type filter are optional on the wire and are applied only when present.
 */
public class AnnotationQueryOptionsAdapter implements BinaryAdapter<AnnotationQueryOptions> {

    private static final AnnotationQueryOptionsAdapter INSTANCE = new AnnotationQueryOptionsAdapter();

    private AnnotationQueryOptionsAdapter() {
    }

    public static AnnotationQueryOptionsAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public AnnotationQueryOptions decode(byte[] serialized, DeserializationContext context) throws ProtoSerializationException {

        try {

            ComplexQueryOptionsProto.AnnotationQueryOptionsPB annotationQueryOptionsPB =
                    ComplexQueryOptionsProto.AnnotationQueryOptionsPB.parseFrom(serialized);

            AnnotationQueryOptions.Builder builder = AnnotationQueryOptions.builder()
                    .addPropertyValues(HistorianRpcAdapterHelper.toPropertySet(annotationQueryOptionsPB.getExtendedPropertiesMap()));

            annotationQueryOptionsPB.getKeysList().stream()
                    .map(HistorianRpcAdapterHelper::toAnnotationKey)
                    .forEach(builder::addQueryKey);

            // Without the presence check an unset return size would read as 0 and be applied as a
            // limit.
            if (annotationQueryOptionsPB.hasReturnSize()) {
                builder.returnSize(annotationQueryOptionsPB.getReturnSize());
            }

            if (annotationQueryOptionsPB.hasTimeRange()) {
                TimeRange timeRange = HistorianRpcAdapterHelper.fromTimeRangePB(annotationQueryOptionsPB.getTimeRange());
                builder.startTime(timeRange.startTime());
                builder.endTime(timeRange.endTime());
                // includeBounds takes no argument, so it runs only when the decoded range carries
                // the bounds flag.
                if (timeRange.includeBounds()) {
                    builder.includeBounds();
                }
            }

            // Presence decides here, not list length. An encoded empty filter still sets the
            // field, so it decodes to allowedTypes called with zero types. An absent field leaves
            // allowedTypes uncalled.
            if (annotationQueryOptionsPB.hasTypeFilter()) {
                builder.allowedTypes(annotationQueryOptionsPB.getTypeFilter().getAllowedFiltersList().toArray(new String[0]));
            }

            return builder.build();

        } catch (Exception e) {

            throw new ProtoSerializationException("Error decoding AnnotationQueryOptions", e);
        }
    }

    @Override
    public byte[] encode(AnnotationQueryOptions any, SerializationContext context) throws ProtoSerializationException {

        ComplexQueryOptionsProto.AnnotationQueryOptionsPB.Builder builder = ComplexQueryOptionsProto.AnnotationQueryOptionsPB.newBuilder()
                .putAllExtendedProperties(HistorianRpcAdapterHelper.toPropertiesMap(any.getExtendedProperties()));

        // Keys are written in the order getQueryKeys iterates them, and decode adds them back in
        // that same order.
        any.getQueryKeys().stream()
                .map(HistorianRpcAdapterHelper::toAnnotationKeyPB)
                .forEach(builder::addKeys);

        any.getReturnSize().ifPresent(builder::setReturnSize);

        any.getTimeRange().ifPresent(timeRange -> builder.setTimeRange(HistorianRpcAdapterHelper.toTimeRangePB(timeRange)));

        // A null allowed-filters array writes no filter at all. An empty array still writes a
        // filter message with no entries, and decode treats that case differently from an absent
        // filter.
        if (any.getTypeFilter().getAllowedFilters() != null) {
            builder.setTypeFilter(TypeFilterPB.newBuilder().addAllAllowedFilters(Arrays.asList(any.getTypeFilter().getAllowedFilters())));
        }

        return builder.build().toByteArray();
    }
}
