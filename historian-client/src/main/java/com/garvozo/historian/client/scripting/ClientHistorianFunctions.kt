/*
 * Exposes historian scripting functions to client scripts under the system.historian mount path,
 * backed by the gateway. Most queries and every store or change call go straight to the injected
 * rpc proxy, and its results are returned unchanged. queryDataPoints instead makes a raw gateway
 * call: it serializes its own parameters and decodes the streamed reply into a Dataset.
 * remapHistoricalSource is not a separate remote call; it is rewritten as a one-element
 * source-change list.
 */
package com.garvozo.historian.client.scripting

import com.garvozo.historian.common.model.data.AnnotationChangePoint
import com.garvozo.historian.common.model.data.AnnotationPoint
import com.garvozo.historian.common.model.data.AtomicPoint
import com.garvozo.historian.common.model.data.MetadataPoint
import com.garvozo.historian.common.model.data.SourceChangePoint
import com.garvozo.historian.common.model.options.AnnotationQueryOptions
import com.garvozo.historian.common.model.options.DataPointQueryOptions
import com.garvozo.historian.common.model.options.MetadataQueryOptions
import com.garvozo.historian.common.model.options.ResultWriterOptions
import com.garvozo.historian.common.rpc.HistorianRpcFunctions
import com.garvozo.historian.common.rpc.HistorianRpcSerializer
import com.garvozo.historian.common.scripting.AbstractHistorianFunctions
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager
import com.garvozo.ignition.client.gateway_interface.GatewayException
import com.garvozo.ignition.client.gateway_interface.ProtoStreamingDatasetReader
import com.garvozo.ignition.client.model.ClientContext
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.QualifiedPath
import com.garvozo.ignition.common.browsing.BrowseFilter
import com.garvozo.ignition.common.browsing.Result
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.rpc.RpcCall
import com.garvozo.ignition.common.script.hints.NoHint
import com.garvozo.ignition.common.script.hints.SystemLibrary

@SystemLibrary(mountPath = "system.historian")
internal class ClientHistorianFunctions(
    private val context: ClientContext,
    private val rpc: HistorianRpcFunctions
) : AbstractHistorianFunctions() {

    /**
     * Runs on every construction and registers the resource bundle associated with this class
     * through BundleUtil.
     */
    init {
        BundleUtil.get().addBundle(ClientHistorianFunctions::class.java)
    }

    /**
     * Has no backing field, so each read asks the client context again and picks up the current
     * default provider.
     */
    @get:NoHint
    override val defaultTagProviderName: String?
        get() = context.defaultTagProviderName

    @NoHint
    override fun browse(
        rootPath: QualifiedPath,
        browseFilter: BrowseFilter
    ): Results<Result> = rpc.browse(rootPath, browseFilter)

    @NoHint
    override fun queryDataPoints(
        queryOptions: DataPointQueryOptions<*>,
        writerOptions: ResultWriterOptions
    ): Dataset {
        // The module id, interface name and method name must match what the gateway serves, or the
        // raw call cannot be routed.
        val call = RpcCall("com.garvozo.historian", "Historian", "queryDataPoints")
        val serializer = HistorianRpcSerializer.get()
        return try { // any failure is reported to the caller as a gateway error
            // The lambda writes both option objects straight onto the request stream. use closes
            // the reply stream after the reader finishes, including when read throws. The timeout
            // argument is 60000.
            GatewayConnectionManager.getInstance().gatewayInterface.invokeRaw(call, 60000) { os ->
                serializer.writeParameters(os, call, queryOptions, writerOptions)
            }.use { ProtoStreamingDatasetReader(it, serializer).read() }
        } catch (e: Exception) {
            // This catch also re-wraps a GatewayException thrown by invokeRaw, so callers always
            // get a GatewayException with code 500 and the original error as its cause.
            throw GatewayException(500, e)
        }
    }


    /**
     * Passes the options to the gateway unchanged and returns its Results as is.
     */
    @NoHint
    override fun queryMetadataInternal(options: MetadataQueryOptions): Results<MetadataPoint> {
        return rpc.queryMetadata(options)
    }

    @NoHint
    override fun queryAnnotationsInternal(queryOptions: AnnotationQueryOptions): Results<AnnotationPoint> {
        return rpc.queryAnnotations(queryOptions)
    }

    /**
     * blockForResult is forwarded as given, so the returned QualityCode comes from the gateway and
     * is not computed here.
     */
    @NoHint
    override fun storeDataPoints(
        datapoints: List<AtomicPoint<*>>,
        blockForResult: Boolean
    ): QualityCode {
        return rpc.storeDataPoints(datapoints, blockForResult)
    }

    @NoHint
    override fun storeMetadata(metadata: List<MetadataPoint>, blockForResult: Boolean): QualityCode {
        return rpc.storeMetadata(metadata, blockForResult)
    }

    @NoHint
    override fun storeAnnotations(
        annotations: List<AnnotationPoint>,
        blockForResult: Boolean
    ): QualityCode {
        return rpc.storeAnnotations(annotations, blockForResult)
    }

    @NoHint
    override fun applyAnnotationChanges(
        changes: List<AnnotationChangePoint>,
        blockForResult: Boolean
    ): QualityCode {
        return rpc.applyAnnotationChanges(changes, blockForResult)
    }

    @NoHint
    override fun applyHistoricalSourceChanges(
        changes: List<SourceChangePoint>,
        blockForResult: Boolean
    ): QualityCode {
        return rpc.applyHistoricalSourceChanges(changes, blockForResult)
    }

    /**
     * A null current means the source is being retired rather than moved to a new path.
     */
    @NoHint
    override fun remapHistoricalSource(
        previous: QualifiedPath,
        current: QualifiedPath?,
        blockForResult: Boolean
    ): QualityCode {
        // For example, remapping a path to null sends [retirement(path)], while remapping a to b
        // sends [update(a, b)]. Both go through the same gateway call as
        // applyHistoricalSourceChanges.
        return rpc.applyHistoricalSourceChanges(
            listOf(
                if (current == null) SourceChangePoint.retirement(previous)
                else SourceChangePoint.update(previous, current)
            ),
            blockForResult
        )
    }

}
