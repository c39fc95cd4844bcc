/*
 * Exposes historian reads, writes and browsing to Jython scripts under the system.historian mount
 * path, turning Python arguments into typed historian requests. Each keyword-style entry point
 * parses its arguments with PyArgParser. Most of them first try to take a ready-made options
 * object, or a list of points, as the single positional argument. Otherwise they build one from
 * parallel lists that must all have the same length. Every string path goes through one converter
 * that reads the systemName and defaultTagProviderName properties. The finished request is handed
 * to an abstract method, which a concrete subclass implements to do the real storage or query
 * work.
 */
package com.garvozo.historian.common.scripting

import com.garvozo.historian.common.model.LegacyAggregateAdapter
import com.garvozo.historian.common.model.data.AnnotationChangePoint
import com.garvozo.historian.common.model.data.AnnotationPoint
import com.garvozo.historian.common.model.data.AtomicPoint
import com.garvozo.historian.common.model.data.DataPointFactory
import com.garvozo.historian.common.model.data.MetadataPoint
import com.garvozo.historian.common.model.data.SourceChangePoint
import com.garvozo.historian.common.model.options.AggregatedQueryKey
import com.garvozo.historian.common.model.options.AggregatedQueryOptions
import com.garvozo.historian.common.model.options.AnnotationQueryKey
import com.garvozo.historian.common.model.options.AnnotationQueryOptions
import com.garvozo.historian.common.model.options.DataPointQueryOptions
import com.garvozo.historian.common.model.options.MetadataQueryKey
import com.garvozo.historian.common.model.options.MetadataQueryOptions
import com.garvozo.historian.common.model.options.RawQueryKey
import com.garvozo.historian.common.model.options.RawQueryOptions
import com.garvozo.historian.common.model.options.ResultWriterOptions
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.FillMode
import com.garvozo.ignition.common.QualifiedPath
import com.garvozo.ignition.common.QualifiedPathUtils
import com.garvozo.ignition.common.browsing.BrowseFilter
import com.garvozo.ignition.common.browsing.Result
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.config.BasicProperty
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyValue
import com.garvozo.ignition.common.historian.HistorianBrowseTraits
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.script.PyArgParser
import com.garvozo.ignition.common.script.builtin.KeywordArgs
import com.garvozo.ignition.common.script.hints.JythonElement
import com.garvozo.ignition.common.script.hints.NoHint
import com.garvozo.ignition.common.script.hints.ScriptArg
import com.garvozo.ignition.common.script.hints.SystemLibrary
import com.garvozo.ignition.common.sqltags.history.AggregationMode
import com.garvozo.ignition.common.sqltags.history.annotations.AnnotationType

import java.time.Instant
import java.util.Date
import java.util.UUID

import org.python.core.PyDictionary
import org.python.core.PyObject

@SystemLibrary(mountPath = "system.historian")
abstract class AbstractHistorianFunctions {
    // Load the localized doc strings for these functions.
    init {
        BundleUtil.get().addBundle(AbstractHistorianFunctions::class.java)
    }

    /**
     * Helper for those times when a parameter might need to try to be retrieved indexed, and then maybe by
     * keyword later. This wraps the call in a 'try' to ignore an exception caused by the indexed access.
     */
    private fun <T> maybeGetIndexed(parser: PyArgParser, idx: Int, clazz: Class<T>): T? {
        // Any exception from the indexed lookup, such as a wrong type or no value at that
        // position, is swallowed and becomes null, as does an empty Optional. Callers read null as
        // "the positional form was not used" and fall back to keyword parsing.
        return try {
            parser.getIndexed(idx, clazz).orElse(null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same fallback rule as maybeGetIndexed, but the value at the index must convert to a list
     * whose elements are of the requested class; any failure yields null.
     */
    private fun <T> maybeGetIndexedAsList(parser: PyArgParser, idx: Int, clazz: Class<T>): List<T>? {
        return try {
            parser.getIndexedAsList(idx, clazz).orElse(null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * This is used to prepare paths from the Python interface to be converted into a QualifiedPath.
     */
    @NoHint
    private fun convertToQualifiedPathInternal(
        stringPath: String,
        isHistorical: Boolean = false,
    ): QualifiedPath {
        // The second argument is passed as null, while systemName and defaultTagProviderName
        // supply the context for path strings that leave those parts out. Every caller in this
        // class passes only the string, so isHistorical is always false here.
        return QualifiedPathUtils.toPathFromStringPath(
            stringPath,
            null,
            systemName,
            defaultTagProviderName,
            isHistorical,
        )
    }

    /**
     * Read again on each path conversion, so a subclass override takes effect for every script
     * call; the default is null.
     */
    @get:NoHint
    open val systemName: String? = null

    /**
     * Supplied by the concrete subclass and used on every path conversion, together with
     * systemName.
     */
    @get:NoHint
    abstract val defaultTagProviderName: String?

    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    @KeywordArgs(
        names = ["paths", "startTime", "endTime", "columnNames", "returnFormat", "returnSize", "includeBounds", "excludeObservations"],
        types = [Array<String>::class, Date::class, Date::class, Array<String>::class, String::class, java.lang.Integer::class, Boolean::class, Boolean::class]
    )
    fun queryRawPoints(
        args: Array<PyObject>,
        keywords: Array<String>,
    ): Dataset {
        var columnNames: List<String>? = null
        val pargs = PyArgParser.parseArgs(args, keywords, this::class.java, "queryRawPoints")
        // The prebuilt-options form is tried only when the args array holds at most one element.
        // With more elements, index 0 is taken to be the paths list, not a RawQueryOptions.
        var queryOptions: RawQueryOptions? = if (args.size > 1) null else maybeGetIndexed(pargs, 0, RawQueryOptions::class.java)
        if (queryOptions == null) {
            val paths = pargs.requireList("paths", String::class.java)
            columnNames = pargs.getAsList("columnNames", String::class.java).orElse(null)
            // If columnNames is absent, the elvis falls back to paths.size, so the check compares
            // paths.size with itself and passes. For example, 3 paths with 2 columnNames throws
            // IllegalArgumentException.
            require(paths.size == columnNames?.size ?: paths.size) { "The paths and columnNames lists must be the same size" }
            val keys = paths.map { path ->
                RawQueryKey(convertToQualifiedPathInternal(path))
            }
            val builder = RawQueryOptions.builder().addQueryKeys(keys)
            // Options are set on the builder only when the caller supplied them; anything absent
            // keeps the builder's own default.
            pargs.getDate("startTime").map { it.toInstant() }.ifPresent(builder::startTime)
            pargs.getDate("endTime").map { it.toInstant() }.ifPresent(builder::endTime)
            pargs.getInteger("returnSize").ifPresent(builder::returnSize)
            // The boolean flags only switch a behaviour on. Passing False leaves the builder
            // untouched rather than explicitly turning the behaviour off.
            pargs.getBoolean("excludeObservations").ifPresent { if (it) builder.excludeObservations() }
            pargs.getBoolean("includeBounds").ifPresent { if (it) builder.includeBounds() }
            queryOptions = builder.build()
        }
        // A given returnFormat string goes through toResultFormat; with none, results come back in
        // WIDE layout. The writer always produces a DATASET object.
        val writerFormat = pargs.getString("returnFormat")
            .map(::toResultFormat)
            .orElse(ResultWriterOptions.ResultFormat.WIDE)
        val writerOptions = ResultWriterOptions.builder()
            .resultFormat(writerFormat)
            .objectType(ResultWriterOptions.ObjectType.DATASET)
        // columnNames is non-null only when the query was built from keywords, so a
        // caller-supplied RawQueryOptions gets no header aliases.
        if (columnNames != null) {
            // Aliasing works by position: the lowercase string form of the source of key i is
            // mapped to columnNames[i]. This relies on the keys keeping the order of the paths
            // list. For example, with paths ["A","B"] and columnNames ["x","y"], the first key's
            // lowercased source header is shown as "x".
            val sourceHeaders = queryOptions.queryKeys.map { query ->
                query.source().toString().lowercase()
            }
            for ((index, name) in sourceHeaders.withIndex()) {
                writerOptions.addHeaderAlias(name, columnNames[index])
            }
        }
        return queryDataPoints(queryOptions, writerOptions.build())
    }

    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    @KeywordArgs(
        names = ["paths", "startTime", "endTime", "aggregates", "fillModes", "columnNames", "returnFormat", "returnSize", "includeBounds", "excludeObservations"],
        types = [Array<String>::class, Date::class, Date::class, Array<String>::class, Array<String>::class, Array<String>::class, String::class, java.lang.Integer::class, Boolean::class, Boolean::class]
    )
    fun queryAggregatedPoints(
        args: Array<PyObject>,
        keywords: Array<String>,
    ): Dataset {
        var columnNames: List<String>? = null
        val pargs = PyArgParser.parseArgs(args, keywords, this::class.java, "queryAggregatedPoints")
        // allow the arguments to be called in a rest like format or in an explicit all inclusive pattern
        val queryOptions = (if (args.size > 1) null else maybeGetIndexed(pargs, 0, AggregatedQueryOptions::class.java))
            ?: run {
                val paths = pargs.requireList("paths", String::class.java)
                columnNames = pargs.getAsList("columnNames", String::class.java).orElse(null)
                require(paths.size == columnNames?.size ?: paths.size) { "The paths and columnNames lists must be the same size" }
                // Without an aggregates list, each path gets one legacy Average aggregate, so the
                // default list always matches the number of paths.
                val aggregates = pargs.getAsList("aggregates", String::class.java)
                    .map { names -> names.toAggregationTypes() }
                    .orElseGet { paths.map { LegacyAggregateAdapter.of(AggregationMode.Average) } }
                // Without fillModes, each path gets FillMode.DERIVED, built the same way as the
                // default aggregates.
                val fillModes = pargs.getAsList("fillModes", String::class.java)
                    .map { it.toFillModes() }
                    .orElseGet { paths.map { FillMode.DERIVED } }

                // These checks run after the defaults are filled in, so only lists the caller
                // supplied can fail. For example, 2 paths with 1 aggregate throws.
                require(paths.size == aggregates.size) { "The paths and aggregates lists must be the same size" }
                require(paths.size == fillModes.size) { "The paths and fillModes lists must be the same size" }
                // startTime is mandatory here. endTime falls back to the current time at the
                // moment of the call.
                val startDate = pargs.requireDate("startTime")
                val endDate = pargs.getDate("endTime").orElse(Date())
                val includeBounds = pargs.getBoolean("includeBounds").orElse(false)
                val excludeObservations = pargs.getBoolean("excludeObservations").orElse(false)

                // Each path is paired by index with its aggregate and fill mode to form one key.
                // Start and end are given to the builder as epoch milliseconds from Date.time.
                AggregatedQueryOptions.builder()
                    .addQueryKeys(
                        paths.mapIndexedTo(mutableListOf()) { idx, path ->
                            AggregatedQueryKey.of(
                                convertToQualifiedPathInternal(path),
                                aggregates[idx],
                                fillModes[idx],
                            )
                        },
                    )
                    .startTime(startDate.time)
                    .endTime(endDate.time)
                    .returnSize(pargs.getInteger("returnSize").orElse(1))
                    .apply {
                        if (includeBounds) {
                            includeBounds()
                        }
                        if (excludeObservations) {
                            excludeObservations()
                        }
                    }
                    .build()
            }
        val writerFormat = pargs.getString("returnFormat")
            .map(::toResultFormat)
            .orElse(ResultWriterOptions.ResultFormat.WIDE)
        val writerOptions = ResultWriterOptions.builder()
            .resultFormat(writerFormat)
            .objectType(ResultWriterOptions.ObjectType.DATASET)
        // Same positional header aliasing as queryRawPoints. It works only for keyword-built
        // options, because the keys are created in the order of the paths list.
        if (columnNames != null) {
            val sourceHeaders = queryOptions.queryKeys.map { query ->
                query.source().toString().lowercase()
            }
            for ((index, name) in sourceHeaders.withIndex()) {
                writerOptions.addHeaderAlias(name, columnNames[index])
            }
        }
        return queryDataPoints(queryOptions, writerOptions.build())
    }


    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    @KeywordArgs(
        names = ["paths", "startDate", "endDate", "allowedTypes"],
        types = [Array<String>::class, Date::class, Date::class, Array<String>::class]
    )
    fun queryAnnotations(
        args: Array<PyObject>,
        keywords: Array<String>,
    ): Results<AnnotationPoint> {
        val parser = PyArgParser.parseArgs(args, keywords, this::class.java, "queryAnnotations")
        // Annotation queries have no prebuilt-options form. The paths keyword (or its positional
        // slot) is always required and converted up front.
        val paths = parser.requireList("paths", String::class.java).map { convertToQualifiedPathInternal(it) }
        // startDate is required; a missing endDate becomes the current time.
        val startDate = parser.requireDate("startDate")
        val endDate = parser.getDate("endDate").orElse(Date())
        // Without allowedTypes, an empty list is spread into the builder, which adds no allowed
        // types.
        val allowedTypes = parser.getAsList("allowedTypes", String::class.java)
            .orElse(emptyList<String?>())

        val options = AnnotationQueryOptions.builder()
            .startTime(startDate?.toInstant())
            .endTime(endDate?.toInstant())
            .allowedTypes(*allowedTypes.toTypedArray())
            .addQueryKeys(paths.map { AnnotationQueryKey(it) })
            .build()
        return queryAnnotationsInternal(options)
    }

    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    @KeywordArgs(
        names = ["rootPath", "snapshotTime", "nameFilters", "maxSize", "recursive", "continuationPoint", "includeMetadata"],
        types = [String::class, Date::class, Array<String>::class, Int::class, Boolean::class, String::class, Boolean::class]
    )
    fun browse(
        args: Array<PyObject>,
        keywords: Array<String>,
    ): Results<Result> {
        val parser = PyArgParser.parseArgs(args, keywords, this::class.java, "browse")
        val rootPath = parser.requireString("rootPath")
        // rootPath takes index 0, so a ready-made BrowseFilter is looked for at index 1. That
        // lookup happens only when the args array has at most two elements; otherwise a filter is
        // built from the keywords.
        var filter: BrowseFilter? = if (args.size > 2) {
            null
        } else {
            maybeGetIndexed(parser, 1, BrowseFilter::class.java)
        }

        if (filter == null) {
            // A missing snapshotTime is stored as a null TIME_SNAPSHOT trait instead of leaving
            // the trait unset.
            val snapshotTime = parser.getDate("snapshotTime").orElse(null)
            val nameFilters = parser.getAsList("nameFilters", String::class.java)
                .orElse(emptyList<String?>())
            // maxSize defaults to -1 and recursive defaults to false; continuationPoint stays null
            // unless one is given.
            val maxSize = parser.getInteger("maxSize").orElse(-1)
            val recursive = parser.getBoolean("recursive").orElse(false)
            val continuationPoint = parser.getString("continuationPoint").orElse(null)
            val includeMetadata = parser.getBoolean("includeMetadata").orElse(false)
            filter = BrowseFilter().apply {
                setTrait(HistorianBrowseTraits.TIME_SNAPSHOT, snapshotTime)
                setTrait(HistorianBrowseTraits.INCLUDE_METADATA, includeMetadata)
                setMaxResults(maxSize)
                setRecursive(recursive)
                setContinuationPoint(continuationPoint)
                // Every supplied name filter is registered under the "tag" key.
                addNameFilter("tag", *nameFilters.toTypedArray())
            }
        }

        val rootQPath = convertToQualifiedPathInternal(rootPath)
        // Hands the converted root path and the filter to the abstract browse overload, which does
        // the actual browsing.
        return browse(rootQPath, filter)
    }

    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    @KeywordArgs(
        names = ["paths", "startDate", "endDate"],
        types = [Array<String>::class, Date::class, Date::class]
    )
    fun queryMetadata(
        args: Array<PyObject>,
        keywords: Array<String>,
    ): Results<MetadataPoint> {
        val parser = PyArgParser.parseArgs(args, keywords, this::class.java, "queryMetadata")
        val paths = parser.requireList("paths", String::class.java)
            .map { convertToQualifiedPathInternal(it) }
        // Both metadata dates are optional. A missing one reaches the builder as a null Instant
        // through the safe call.
        val startDate = parser.getDate("startDate").orElse(null)
        val endDate = parser.getDate("endDate").orElse(null)
        val options = MetadataQueryOptions.builder()
            .startTime(startDate?.toInstant())
            .endTime(endDate?.toInstant())
            .addQueryKeys(paths.map { MetadataQueryKey(it) })
            .build()
        return queryMetadataInternal(options)
    }

    /**
     * Implemented by subclasses. The script-facing browse calls it after turning the root string
     * into a QualifiedPath and building or accepting a filter.
     */
    abstract fun browse(
        @ScriptArg("rootPath") rootPath: QualifiedPath,
        @ScriptArg("browseFilter") browseFilter: BrowseFilter,
    ): Results<Result>

    /**
     * Receives both raw and aggregated options, together with the writer settings that decide the
     * result format and header aliases.
     */
    abstract fun queryDataPoints(
        @ScriptArg("queryOptions") queryOptions: DataPointQueryOptions<*>,
        @ScriptArg("writerOptions") writerOptions: ResultWriterOptions,
    ): Dataset

    @NoHint
    abstract fun queryMetadataInternal(options: MetadataQueryOptions): Results<MetadataPoint>

    @NoHint
    abstract fun queryAnnotationsInternal(queryOptions: AnnotationQueryOptions): Results<AnnotationPoint>

    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    @KeywordArgs(
        names = ["paths", "values", "timestamps", "qualities", "blockForResult"],
        types = [Array<String>::class, Array<Any>::class, Array<Date>::class, Array<Int>::class, Boolean::class]
    )
    fun storeDataPoints(
        args: Array<PyObject>,
        keywords: Array<String>,
    ): QualityCode {
        val parser = PyArgParser.parseArgs(args, keywords, this::class.java, "storeDataPoints")
        // When the sole positional argument converts to a list of AtomicPoint, those points are
        // stored as they are and the keyword lists are ignored.
        val datapoints = if (args.size > 1) {
            null
        } else {
            maybeGetIndexedAsList(parser, 0, AtomicPoint::class.java)
        } ?: run {
            val paths = parser.requireList("paths", String::class.java)
            val values = parser.requireList("values", Any::class.java)
            // The length of values sets the expected size for every other list.
            val size = values.size
            require(paths.size == size) { "The paths and values lists must be the same size" }
            // Set default values for the timestamps and qualities if they were not provided.
            val timestamps = parser.getAsList("timestamps", Date::class.java)
                .orElse(List(size) { java.util.Date() })
            // A default value of GOOD (192) will be assigned to the qualities if they were not provided.
            val qualities = parser.getAsList("qualities", Int::class.javaObjectType)
                .map { code -> code.toQualities() }
                .orElse(List(size) { _ -> QualityCode.Good.userCode })

            // Only explicitly supplied timestamps or qualities can fail these checks, because the
            // defaults are built with exactly size elements.
            require(timestamps.size == size) { "The timestamps and values lists must be the same size" }
            require(qualities.size == size) { "The qualities and values lists must be the same size" }

            (0..<size).map { index ->
                val value = values[index]
                // Each integer user code is turned back into a QualityCode before the point is
                // created.
                val qualityCode = QualityCode.getQualityFromUserCode(qualities[index])
                val instant = timestamps[index].toInstant()
                val qPath = convertToQualifiedPathInternal(paths[index])
                DataPointFactory.createAtomicPoint(value, qualityCode, instant, qPath)
            }
        }

        // Stores block by default unless the caller passes blockForResult=False.
        val blockForResult = parser.getBoolean("blockForResult").orElse(true)

        // Resolves to the abstract List overload, which takes the assembled points.
        return storeDataPoints(datapoints, blockForResult)
    }

    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    @KeywordArgs(
        names = ["paths", "timestamps", "properties", "blockForResult"],
        types = [Array<String>::class, Array<Date>::class, PyDictionary::class, Boolean::class]
    )
    fun storeMetadata(
        args: Array<PyObject>,
        keywords: Array<String>,
    ): QualityCode {
        val parser = PyArgParser.parseArgs(args, keywords, this::class.java, "storeMetadata")
        // The positional form accepts a list of MetadataPoint as the single argument, as built by
        // createMetadataPoint.
        val metadata = if (args.size > 1) {
            null
        } else {
            maybeGetIndexedAsList(parser, 0, MetadataPoint::class.java)
        } ?: run {
            val paths = parser.requireList("paths", String::class.java)
            val timestamps = parser.requireList("timestamps", Date::class.java)
            val size = paths.size
            // paths and timestamps are paired by index and must have the same length.
            require(timestamps.size == size) { "The timestamps and paths lists must be the same size" }
            // The properties argument must be a Python dictionary; any other object fails this
            // cast with ClassCastException.
            val pyProps = parser.requirePyObject("properties") as PyDictionary
            // An empty dictionary is rejected, so each built point carries at least one property
            // value.
            require(!pyProps.isEmpty()) { "The meta properties dictionary must not be empty" }
            // The same property entries are applied to every path and timestamp pair. For example,
            // 3 paths with {"units": "C"} yields 3 points that each carry units.
            val properties = pyProps.map.entries
            (0..<size).map { index ->
                val qPath = convertToQualifiedPathInternal(paths[index])
                val timestamp = timestamps[index].toInstant()
                val builder = MetadataPoint.builder()
                    .source(qPath)
                    .timestamp(timestamp)
                properties.forEach { (propertyKey, pVal) ->
                    val propStr = propertyKey.toString()
                    // Each Python value is converted to a Java object, and that object's runtime
                    // class becomes the declared type of its property.
                    val value = pVal.__tojava__(Any::class.java)
                    builder.addValue(
                        PropertyValue.of(
                            BasicProperty(propStr, value.javaClass) as Property<in Any?>,
                            value,
                        ),
                    )
                }
                builder.build()
            }
        }

        val blockForResult = parser.getBoolean("blockForResult").orElse(true)

        return storeMetadata(metadata, blockForResult)
    }

    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    @KeywordArgs(
        names = ["paths", "startTimes", "endTimes", "types", "data", "storageIds", "blockForResult"],
        types = [Array<String>::class, Array<Date>::class, Array<Date>::class, Array<String>::class, Array<String>::class, Array<String>::class, Boolean::class]
    )
    fun storeAnnotations(
        args: Array<PyObject>,
        keywords: Array<String>,
    ): QualityCode {
        val parser = PyArgParser.parseArgs(args, keywords, this::class.java, "storeAnnotations")
        val annotations = if (args.size > 1) {
            null
        } else {
            // The positional form accepts a list of AnnotationPoint as the single argument, as
            // built by createAnnotationPoint.
            maybeGetIndexedAsList(parser, 0, AnnotationPoint::class.java)
        } ?: run {
            val paths = parser.requireList("paths", String::class.java)
            val startTimes = parser.requireList("startTimes", Date::class.java)
            val size = paths.size
            // Only paths and startTimes are required. Each optional list below defaults to one
            // entry per path, so its size check passes unless the caller supplied it.
            require(startTimes.size == size) { "The startTimes and paths lists must be the same size" }
            // Missing endTimes default to null per entry, missing types to the MARKER type, and
            // missing data and storageIds to null.
            val endTimes = parser.getAsList("endTimes", Date::class.java)
                .orElse(List<Date?>(size) { _ -> null })
            val types = parser.getAsList("types", String::class.java)
                .orElse(List(size) { _ -> AnnotationType.MARKER.type })
            val data = parser.getAsList("data", String::class.java)
                .orElse(List<String?>(size) { _ -> null })
            val storageIds = parser.getAsList("storageIds", String::class.java)
                .orElse(List<String?>(size) { _ -> null })

            require(endTimes.size == size) { "The endTimes and paths lists must be the same size" }
            require(types.size == size) { "The types and paths lists must be the same size" }
            require(data.size == size) { "The data and paths lists must be the same size" }
            require(storageIds.size == size) { "The storageIds and paths lists must be the same size" }

            (0..<size).map { i ->
                val qPath = convertToQualifiedPathInternal(paths[i])
                val start = startTimes[i]
                val type = types[i]
                val annotationData = data[i]
                val storageId = storageIds[i]
                var end: Date? = endTimes[i]
                // A RANGE annotation must have an end. For example, type RANGE at index 2 with
                // endTimes[2] = None throws IllegalArgumentException naming index 2.
                if (AnnotationType.RANGE.type == type && end == null) {
                    throw IllegalArgumentException("Annotation at index $i has type '${AnnotationType.RANGE.type}' but no endTime was provided")
                }
                // lastUpdated is stamped with the current time only when a storageId was given; it
                // stays null otherwise.
                val lastUpdated = if (storageId != null) Date() else null
                val builder = AnnotationPoint.builder()
                    .source(qPath)
                    .startTime(start.toInstant())
                    .endTime(end?.toInstant())
                    .annotationType(type)
                    .notes(annotationData)
                // A supplied storageId becomes the identifier; without one, a fresh random UUID
                // string is used.
                builder.identifier(storageId ?: UUID.randomUUID().toString())
                builder.lastUpdated(lastUpdated?.toInstant())
                builder.build()
            }
        }

        val blockForResult = parser.getBoolean("blockForResult").orElse(true)

        return storeAnnotations(annotations, blockForResult)
    }

    /**
     * JvmOverloads generates a Java overload without blockForResult, which then defaults to true.
     */
    @JvmOverloads
    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    fun deleteAnnotations(
        @ScriptArg("paths") paths: List<String>,
        @ScriptArg("storageIds") storageIds: List<String>,
        @ScriptArg("blockForResult") blockForResult: Boolean = true,
    ): QualityCode {
        // Each path is paired with the storageId at the same index.
        require(paths.size == storageIds.size) { "The paths and storageIds lists must be the same size" }

        val qualifiedPaths = paths.map { convertToQualifiedPathInternal(it) }
        val deletes = (qualifiedPaths.indices).map { idx ->
            val uuid = UUID.fromString(storageIds[idx])
            // Each delete change is stamped with its own Instant.now() as the list is built.
            AnnotationChangePoint.delete(uuid, qualifiedPaths[idx], Instant.now())
        }

        // Deletions go through the same abstract change method that subclasses implement for
        // annotation changes.
        return applyAnnotationChanges(deletes, blockForResult)
    }

    @JvmOverloads
    @JythonElement(docBundlePrefix = "AbstractHistorianFunctions")
    fun updateRegisteredNodePath(
        @ScriptArg("previousPath") previousPath: String,
        @ScriptArg("currentPath") currentPath: String?,
        @ScriptArg("blockForResult") blockForResult: Boolean = true,
    ): QualityCode {
        val prevPath = convertToQualifiedPathInternal(previousPath)
        // A null currentPath is passed on as a null current path, not converted.
        val curPath = currentPath?.let { convertToQualifiedPathInternal(it) }

        // Delegates to the abstract remap with both converted paths and the blocking flag.
        return remapHistoricalSource(prevPath, curPath, blockForResult)
    }

    @NoHint
    fun createDataPoint(
        @ScriptArg("value") value: Any,
        @ScriptArg("quality") quality: Int,
        @ScriptArg("timestamp") timestamp: Date,
        @ScriptArg("path") path: String,
    ): AtomicPoint<*> {
        // Converts the integer user code and the Date the same way as the keyword form of
        // storeDataPoints. A list of these points can be passed as the single positional argument
        // to storeDataPoints.
        val qualityCode = QualityCode.getQualityFromUserCode(quality)
        val instant = timestamp.toInstant()
        val qualifiedPath = convertToQualifiedPathInternal(path)

        return DataPointFactory.createAtomicPoint(value, qualityCode, instant, qualifiedPath)
    }

    @NoHint
    fun createMetadataPoint(
        @ScriptArg("path") path: String,
        @ScriptArg("timestamp") timestamp: Date,
        @ScriptArg("properties") properties: PyDictionary,
    ): MetadataPoint {
        val qPath = convertToQualifiedPathInternal(path)
        val builder = MetadataPoint.builder()
            .source(qPath)
            .timestamp(timestamp.toInstant())
        // Each dictionary entry becomes one property value. Its key is the string form of the
        // Python key, and its type is the runtime class of the converted Java value.
        properties.map.forEach { (key, pyVal) ->
            val str = key.toString()
            val value = pyVal.__tojava__(Any::class.java)
            builder.addValue(
                PropertyValue.of(
                    BasicProperty(str, value.javaClass) as Property<in Any?>,
                    value,
                ),
            )
        }

        return builder.build()
    }

    @NoHint
    fun createAnnotationPoint(
        @ScriptArg("path") path: String,
        @ScriptArg("startTime") startTime: Date,
        @ScriptArg("endTime") endTime: Date?,
        @ScriptArg("type") type: String,
        @ScriptArg("data") data: String?,
        @ScriptArg("storageId") storageId: String?,
    ): AnnotationPoint {
        val qPath = convertToQualifiedPathInternal(path)
        val builder = AnnotationPoint.builder()
            .source(qPath)
            .startTime(startTime.toInstant())
            .endTime(endTime?.toInstant())
            .annotationType(type)
            .notes(data)
        // Follows the same identifier rule as storeAnnotations: a supplied storageId is kept and
        // gets a current lastUpdated, otherwise a random UUID is assigned and lastUpdated stays
        // null.
        builder.identifier(storageId ?: UUID.randomUUID().toString())
        builder.lastUpdated(if (storageId != null) Date().toInstant() else null)

        return builder.build()
    }

    /**
     * Takes the list built by the script-facing storeDataPoints, or one the caller supplied
     * directly; the default for blockForResult applies to Kotlin callers.
     */
    abstract fun storeDataPoints(
        @ScriptArg("datapoints") datapoints: List<AtomicPoint<*>>,
        @ScriptArg("blockForResult") blockForResult: Boolean = true,
    ): QualityCode

    abstract fun storeMetadata(
        @ScriptArg("metadata") metadata: List<MetadataPoint>,
        @ScriptArg("blockForResult") blockForResult: Boolean = true,
    ): QualityCode

    abstract fun storeAnnotations(
        @ScriptArg("annotations") annotations: List<AnnotationPoint>,
        @ScriptArg("blockForResult") blockForResult: Boolean = true,
    ): QualityCode

    /**
     * Receives the delete changes built by deleteAnnotations.
     */
    abstract fun applyAnnotationChanges(
        @ScriptArg("changes") changes: List<AnnotationChangePoint>,
        @ScriptArg("blockForResult") blockForResult: Boolean = true,
    ): QualityCode

    abstract fun applyHistoricalSourceChanges(
        @ScriptArg("changes") changes: List<SourceChangePoint>,
        @ScriptArg("blockForResult") blockForResult: Boolean = true,
    ): QualityCode

    /**
     * Called by updateRegisteredNodePath. current may be null when the script passes None as
     * currentPath.
     */
    @NoHint
    abstract fun remapHistoricalSource(
        previous: QualifiedPath,
        current: QualifiedPath?,
        blockForResult: Boolean = true,
    ): QualityCode
}
