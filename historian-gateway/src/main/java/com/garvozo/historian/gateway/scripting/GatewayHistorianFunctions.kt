/*
 * Exposes historian operations to gateway scripts under the system.historian library by forwarding
 * each call to the HistorianManagerImpl held by the instance. Both constructor values are fixed
 * for the instance's life: the GatewayContext supplies the system name, and every query, browse,
 * store and change call goes to the manager unchanged. Data point queries come in two forms: one
 * streams rows into a writer the caller supplies, and the other fills a dataset it creates itself
 * and returns it. Changes to a historical source's path are turned into a single SourceChangePoint
 * before they take the same route as batch source changes.
 */
package com.garvozo.historian.gateway.scripting

import com.garvozo.historian.common.model.data.AnnotationChangePoint
import com.garvozo.historian.common.model.data.AnnotationPoint
import com.garvozo.historian.common.model.data.AtomicPoint
import com.garvozo.historian.common.model.data.MetadataPoint
import com.garvozo.historian.common.model.data.SourceChangePoint
import com.garvozo.historian.common.model.options.AnnotationQueryOptions
import com.garvozo.historian.common.model.options.DataPointQueryOptions
import com.garvozo.historian.common.model.options.MetadataQueryOptions
import com.garvozo.historian.common.model.options.ResultWriterOptions
import com.garvozo.historian.common.scripting.AbstractHistorianFunctions
import com.garvozo.historian.gateway.HistorianManagerImpl
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.QualifiedPath
import com.garvozo.ignition.common.StreamingDatasetWriter
import com.garvozo.ignition.common.browsing.BrowseFilter
import com.garvozo.ignition.common.browsing.Result
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.script.ScriptContext
import com.garvozo.ignition.common.script.hints.NoHint
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.SystemLibrary
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset
import com.garvozo.ignition.gateway.model.GatewayContext

@SystemLibrary(
    mountPath = "system.historian"
)
open class GatewayHistorianFunctions(
    private val context: GatewayContext,
    private val historianManager: HistorianManagerImpl,
) : AbstractHistorianFunctions() {

    init {
        // Registers this class's resource bundle with the shared BundleUtil; because it sits in
        // init, it runs each time an instance is built.
        BundleUtil.get().addBundle(GatewayHistorianFunctions::class.java)
    }

    /**
     * Read from the system properties manager on every access rather than cached, so a renamed
     * system is seen straight away.
     */
    @get:NoHint
    override val systemName: String?
        get() = context.systemPropertiesManager.systemName

    /**
     * An empty Optional from the script context becomes null here, which is why the property is
     * nullable.
     */
    @get:NoHint
    override val defaultTagProviderName: String?
        get() = ScriptContext.getDefaultTagProvider().orElse(null)

    /**
     * Streaming form: rows go straight into the caller's writer and nothing is returned, so the
     * caller owns the writer and decides what to do with its contents.
     */
    @NoHint
    fun queryDataPoints(
        queryOptions: DataPointQueryOptions<*>,
        writerOptions: ResultWriterOptions,
        datasetWriter: StreamingDatasetWriter,
    ) {
        historianManager.queryDataPoints(queryOptions, writerOptions, datasetWriter)
    }

    @NoHint
    override fun queryDataPoints(
        queryOptions: DataPointQueryOptions<*>,
        writerOptions: ResultWriterOptions,
    ): Dataset {
        // BasicStreamingDataset is passed to the manager as the writer and then returned as the
        // Dataset, so the caller sees whatever the manager wrote into it before the call returned.
        val results = BasicStreamingDataset()
        historianManager.queryDataPoints(queryOptions, writerOptions, results)
        return results
    }

    @NoHint
    override fun browse(
        @ScriptArg("rootPath") rootPath: QualifiedPath,
        @ScriptArg("browseFilter") browseFilter: BrowseFilter,
    ): Results<Result> {
        // Browsing is limited to historical tags below rootPath, and the manager applies
        // browseFilter.
        return historianManager.browseHistoricalTags(rootPath, browseFilter)
    }

    @NoHint
    override fun queryMetadataInternal(options: MetadataQueryOptions): Results<MetadataPoint> {
        return historianManager.queryMetadata(options)
    }

    @NoHint
    override fun queryAnnotationsInternal(queryOptions: AnnotationQueryOptions): Results<AnnotationPoint> {
        return historianManager.queryAnnotations(queryOptions)
    }

    /**
     * blockForResult is passed through as given, and the QualityCode reports the manager's outcome
     * for the whole batch rather than for each point.
     */
    @NoHint
    override fun storeDataPoints(
        datapoints: List<AtomicPoint<*>>,
        blockForResult: Boolean
    ): QualityCode {
        return historianManager.storeAtomicPoints(datapoints, blockForResult)
    }

    @NoHint
    override fun storeMetadata(metadata: List<MetadataPoint>, blockForResult: Boolean): QualityCode {
        return historianManager.storeMetadataPoints(metadata, blockForResult)
    }

    @NoHint
    override fun storeAnnotations(annotations: List<AnnotationPoint>, blockForResult: Boolean) : QualityCode {
        return historianManager.storeAnnotationPoints(annotations, blockForResult)
    }

    @NoHint
    override fun applyAnnotationChanges(changes: List<AnnotationChangePoint>, blockForResult: Boolean): QualityCode {
        return historianManager.applyAnnotationChanges(changes, blockForResult)
    }

    @NoHint
    override fun applyHistoricalSourceChanges(changes: List<SourceChangePoint>, blockForResult: Boolean): QualityCode {
        return historianManager.applySourceChanges(changes, blockForResult)
    }

    @NoHint
    override fun remapHistoricalSource(previous: QualifiedPath, current: QualifiedPath?, blockForResult: Boolean): QualityCode {
        // A null current path means the source is retired; otherwise previous is mapped to
        // current. For example, previous a/b with current null becomes a retirement of a/b.
        val sourceChangePoint = if (current == null) SourceChangePoint.retirement(previous)
            else SourceChangePoint.update(previous, current)
        // Wrapped in a one-element list so that single remaps and batch changes share one manager
        // path.
        return historianManager.applySourceChanges(listOf(sourceChangePoint), blockForResult)
    }

}
