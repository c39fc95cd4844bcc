/*
 * Builds the one protobuf-based RPC serializer used for historian RPC calls. It pairs each
 * historian model class, and a few common platform classes, with the singleton BinaryAdapter that
 * converts it to and from bytes. get() hands out a lazily built instance: the first call runs
 * createRpcSerializer, which fills a ProtoSerializerBuilder group by group (data points, query
 * keys, query options, miscellaneous, common) and then builds it. Later calls return that same
 * object. Several types that appear in the HistorianRpcFunctions signatures are among those
 * registered, such as Results, BrowseFilter, QualifiedPath and QualityCode.
 */
package com.garvozo.historian.common.rpc;

import com.google.common.base.Suppliers;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.TimeWindow;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.common.model.options.ResultWriterOptions;
import com.garvozo.historian.common.rpc.adapters.common.QualifiedPathAdapter;
import com.garvozo.historian.common.rpc.adapters.common.QualifiedValueAdapter;
import com.garvozo.historian.common.rpc.adapters.common.QualityCodeAdapter;
import com.garvozo.historian.common.rpc.adapters.points.AnnotationChangePointAdapter;
import com.garvozo.historian.common.rpc.adapters.points.AnnotationPointAdapter;
import com.garvozo.historian.common.rpc.adapters.points.AtomicPointAdapter;
import com.garvozo.historian.common.rpc.adapters.points.MetadataPointAdapter;
import com.garvozo.historian.common.rpc.adapters.points.SourceChangePointAdapter;
import com.garvozo.historian.common.rpc.adapters.query.AggregatedQueryKeyAdapter;
import com.garvozo.historian.common.rpc.adapters.query.AggregatedQueryOptionsAdapter;
import com.garvozo.historian.common.rpc.adapters.query.AnnotationQueryKeyAdapter;
import com.garvozo.historian.common.rpc.adapters.query.AnnotationQueryOptionsAdapter;
import com.garvozo.historian.common.rpc.adapters.query.BrowseFilterAdapter;
import com.garvozo.historian.common.rpc.adapters.query.MetadataQueryKeyAdapter;
import com.garvozo.historian.common.rpc.adapters.query.MetadataQueryOptionsAdapter;
import com.garvozo.historian.common.rpc.adapters.query.RawQueryKeyAdapter;
import com.garvozo.historian.common.rpc.adapters.query.RawQueryOptionsAdapter;
import com.garvozo.historian.common.rpc.adapters.query.ResultWriterOptionsAdapter;
import com.garvozo.historian.common.rpc.adapters.query.ResultsAdapter;
import com.garvozo.historian.common.rpc.adapters.query.TimeRangeAdapter;
import com.garvozo.historian.common.rpc.adapters.query.TimeWindowAdapter;
import com.garvozo.historian.common.rpc.adapters.query.TypeFilterAdapter;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializerBuilder;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

import java.util.function.Supplier;

/**
 * This class is responsible for creating the {@link ProtoRpcSerializer} used for historian RPC calls.
 */
@SuppressWarnings("UnstableApiUsage")
public class HistorianRpcSerializer {

    // Only one serializer is needed, so it is memoized.
    private static final Supplier<ProtoRpcSerializer> SERIALIZER = Suppliers.memoize(
        HistorianRpcSerializer::createRpcSerializer);

    /**
     * Returns the shared serializer; the first call runs createRpcSerializer, so an exception from
     * any adapter's getInstance() or from build() surfaces from this call rather than when the
     * class loads.
     */
    public static ProtoRpcSerializer get() {
        // Guava's Suppliers.memoize synchronizes that first computation, so callers racing on the
        // first get() still all receive one and the same instance instead of each building their
        // own.
        return SERIALIZER.get();
    }

    /**
     * Private constructor: the class is used only through the static get() and is never
     * instantiated.
     */
    private HistorianRpcSerializer() {
    }

    /**
     * Builds the serializer from a fresh builder; being private and reached only through
     * SERIALIZER, it runs once when it succeeds. Results is registered by its raw class, and
     * because generic type arguments are erased, that single entry serves Results<Result>,
     * Results<AnnotationPoint> and Results<MetadataPoint> from the RPC interface alike.
     */
    private static ProtoRpcSerializer createRpcSerializer() {
        // The groups below discard each chain's return value and start again from
        // rpcSerializerBuilder, so the registrations rely on accumulating on this single builder
        // object.
        ProtoSerializerBuilder rpcSerializerBuilder = ProtoRpcSerializer.newBuilder();

        // -----------------------
        // Data Point Types
        // -----------------------

        rpcSerializerBuilder
            .addBinaryAdapter(AtomicPoint.class, AtomicPointAdapter.getInstance())
            .addBinaryAdapter(MetadataPoint.class, MetadataPointAdapter.getInstance())
            .addBinaryAdapter(AnnotationPoint.class, AnnotationPointAdapter.getInstance())
            .addBinaryAdapter(AnnotationChangePoint.class, AnnotationChangePointAdapter.getInstance())
            .addBinaryAdapter(SourceChangePoint.class, SourceChangePointAdapter.getInstance());

        // -----------------------
        // Data Point Query Key
        // -----------------------

        rpcSerializerBuilder
            .addBinaryAdapter(RawQueryKey.class, RawQueryKeyAdapter.getInstance())
            .addBinaryAdapter(AggregatedQueryKey.class, AggregatedQueryKeyAdapter.getInstance())
            .addBinaryAdapter(AnnotationQueryKey.class, AnnotationQueryKeyAdapter.getInstance())
            .addBinaryAdapter(MetadataQueryKey.class, MetadataQueryKeyAdapter.getInstance());

        // -----------------------
        // Data Point Query Options
        // -----------------------

        rpcSerializerBuilder
            .addBinaryAdapter(RawQueryOptions.class, RawQueryOptionsAdapter.getInstance())
            .addBinaryAdapter(AggregatedQueryOptions.class, AggregatedQueryOptionsAdapter.getInstance())
            .addBinaryAdapter(AnnotationQueryOptions.class, AnnotationQueryOptionsAdapter.getInstance())
            .addBinaryAdapter(MetadataQueryOptions.class, MetadataQueryOptionsAdapter.getInstance())
            .addBinaryAdapter(ResultWriterOptions.class, ResultWriterOptionsAdapter.getInstance());

        // -----------------------
        // Misc
        // -----------------------
        rpcSerializerBuilder
            .addBinaryAdapter(TimeWindow.class, TimeWindowAdapter.getInstance())
            .addBinaryAdapter(TimeRange.class, TimeRangeAdapter.getInstance())
            .addBinaryAdapter(TypeFilter.class, TypeFilterAdapter.getInstance())
            .addBinaryAdapter(BrowseFilter.class, BrowseFilterAdapter.getInstance())
            .addBinaryAdapter(Results.class, ResultsAdapter.getInstance());

        // -----------------------
        // Common
        // -----------------------

        rpcSerializerBuilder
            .addBinaryAdapter(QualifiedValue.class, QualifiedValueAdapter.getInstance())
            .addBinaryAdapter(QualityCode.class, QualityCodeAdapter.getInstance())
            .addBinaryAdapter(QualifiedPath.class, QualifiedPathAdapter.getInstance());

        // The builder is local and dropped once this returns, so any adapter must be registered
        // above before build(); nothing can be added to the memoized serializer later through this
        // class.
        return rpcSerializerBuilder.build();
    }
}
