/*
 * Serves historian RPC calls on the gateway by handing each one to the GatewayHistorianFunctions
 * instance given at construction. Browse, annotation and metadata queries and every store or
 * change call return that object's result directly. Data point queries instead stream their rows
 * into the body of the current RPC response and return nothing. No state is kept besides the
 * delegate and a shared logger.
 */
package com.garvozo.historian.gateway.rpc;

import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.DataPointQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.ResultWriterOptions;
import com.garvozo.historian.common.rpc.HistorianRpcFunctions;
import com.garvozo.historian.common.rpc.HistorianRpcSerializer;
import com.garvozo.historian.gateway.scripting.GatewayHistorianFunctions;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.gateway.ProtoStreamingDatasetWriter;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.util.List;

public class GatewayRpcFunctions implements HistorianRpcFunctions {

    private final GatewayHistorianFunctions functions;

    /**
     * Static logger named "historian.rpc", shared by every instance and used only when
     * queryDataPoints cannot write its response.
     */
    private final static LoggerEx LOGGER = LoggerEx.newBuilder().build("historian.rpc");

    public GatewayRpcFunctions(GatewayHistorianFunctions functions) {
        this.functions = functions;
    }

    @Override
    public Results<Result> browse(QualifiedPath path, BrowseFilter filter) {
        return functions.browse(path, filter);
    }

    @Override
    public void queryDataPoints(DataPointQueryOptions<?> queryOptions, ResultWriterOptions writerOptions) {
        // Results are written as they are produced rather than returned. The writer wraps the
        // output stream of the RPC response and encodes with the shared HistorianRpcSerializer,
        // and the delegate pushes rows into that writer.
        try {
            ServletOutputStream outputStream = RpcDelegate.getResponse().getOutputStream();
            ProtoStreamingDatasetWriter writer =
                new ProtoStreamingDatasetWriter(outputStream, HistorianRpcSerializer.get());
            functions.queryDataPoints(queryOptions, writerOptions, writer);
        } catch (IOException e) {
            LOGGER.errorf("[sessionId=%s] Failed to get output stream from client response",
                RpcDelegate.session().getPublicId(), e);
        }
    }

    @Override
    public Results<AnnotationPoint> queryAnnotations(AnnotationQueryOptions queryOptions) {
        // Returns the delegate's queryAnnotationsInternal Results as the RPC reply, and
        // queryMetadata below follows the same pattern with queryMetadataInternal.
        return functions.queryAnnotationsInternal(queryOptions);
    }

    @Override
    public Results<MetadataPoint> queryMetadata(MetadataQueryOptions queryOptions) {
        return functions.queryMetadataInternal(queryOptions);
    }

    @Override
    public QualityCode storeDataPoints(List<AtomicPoint<?>> dataPoints, boolean blockForResult) {
        // blockForResult is passed through unchanged and the delegate's QualityCode is returned as
        // is. The remaining store and change methods follow the same pass-through pattern.
        return functions.storeDataPoints(dataPoints, blockForResult);
    }

    @Override
    public QualityCode storeAnnotations(List<AnnotationPoint> annotations, boolean blockForResult) {
        return functions.storeAnnotations(annotations, blockForResult);
    }

    @Override
    public QualityCode storeMetadata(List<MetadataPoint> metadata, boolean blockForResult) {
        return functions.storeMetadata(metadata, blockForResult);
    }

    @Override
    public QualityCode applyAnnotationChanges(List<AnnotationChangePoint> changes, boolean blockForResult) {
        return functions.applyAnnotationChanges(changes, blockForResult);
    }

    @Override
    public QualityCode applyHistoricalSourceChanges(List<SourceChangePoint> changes, boolean blockForResult) {
        return functions.applyHistoricalSourceChanges(changes, blockForResult);
    }
}
