package com.garvozo.historian.common.rpc;

import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.DataPointQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.ResultWriterOptions;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;

/**
 * RPC functions exposed by the historian under the "Historian" package id.
 */
@RpcInterface(packageId = "Historian")
public interface HistorianRpcFunctions {

    // -----------------------
    // Browse
    // -----------------------

    /**
     * Executes a browse query.
     */
    Results<Result> browse(QualifiedPath contextPath, BrowseFilter filter);

    // -----------------------
    // Query
    // -----------------------

    /**
     * Execute a query for data points, writing the results as described by the given {@link ResultWriterOptions}.
     *
     * @param options - The query options
     * @param writer  - The result writer options.  Governs how the query results will be processed.
     */
    void queryDataPoints(DataPointQueryOptions<?> options, ResultWriterOptions writer);

    /**
     * Execute a query for annotations.
     *
     * @param options - The query options
     * @return a {@link Results} object containing any results
     */
    Results<AnnotationPoint> queryAnnotations(AnnotationQueryOptions options);

    /**
     * Execute a query for metadata.
     *
     * @param options - The query options
     * @return a {@link Results} object containing any results
     */
    Results<MetadataPoint> queryMetadata(MetadataQueryOptions options);

    // -----------------------
    // Storage
    // -----------------------

    /**
     * Execute a request to store data points
     *
     * @param points    - The list of {@link AtomicPoint} objects to store
     * @param overwrite - whether the incoming values could overwrite existing values
     * @return a {@link QualityCode} that represents the status of the storage operation
     */
    QualityCode storeDataPoints(List<AtomicPoint<?>> points, boolean overwrite);

    /**
     * Execute a request to store annotations
     *
     * @param annotations - The list of {@link AnnotationPoint} objects to store
     * @param overwrite   - whether the incoming values could overwrite existing values
     * @return a {@link QualityCode} that represents the status of the storage operation
     */
    QualityCode storeAnnotations(List<AnnotationPoint> annotations, boolean overwrite);

    /**
     * Execute a request to store metadata
     *
     * @param metadata  - The list of {@link MetadataPoint} objects to store
     * @param overwrite - whether the incoming values could overwrite existing values
     * @return a {@link QualityCode} that represents the status of the storage operation
     */
    QualityCode storeMetadata(List<MetadataPoint> metadata, boolean overwrite);

    // -----------------------
    // Maintenance
    // -----------------------

    /**
     * Applies annotation change operations.  The given {@link AnnotationChangePoint} objects will be used for
     * change operations (add, delete, etc).
     *
     * @param changePoints - a list of {@link AnnotationChangePoint} objects that describe changes to apply.
     * @param auditEvents  - if true, will generate audit events for any successful operations
     * @return {@link QualityCode} representing the success of the operation.
     */
    QualityCode applyAnnotationChanges(List<AnnotationChangePoint> changePoints, boolean auditEvents);

    /**
     * Applies historical source change operations.  The given {@link SourceChangePoint} objects will be used for
     * change operations (add, delete, etc).
     *
     * @param changePoints - a list of {@link SourceChangePoint} objects that describe changes to apply.
     * @param auditEvents  - if true, will generate audit events for any successful operations
     * @return {@link QualityCode} representing the success of the operation.
     */
    QualityCode applyHistoricalSourceChanges(List<SourceChangePoint> changePoints, boolean auditEvents);
}
