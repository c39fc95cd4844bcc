/*
 * Converts between the newer query and annotation models and the legacy tag history types, in both
 * directions. toLegacyQueryParams walks the query keys once, collecting paths, aggregates and
 * header aliases into parallel lists. It then fills a legacy params builder with those lists
 * together with the converted return format and query flags. createAggregatedQueryKeys and
 * createRawQueryKeys go the other way, mapping each legacy path to a qualified path. The
 * annotation converters copy field by field, and the flag helpers translate between bit flags and
 * property sets through HistorianProperties lookups.
 */
package com.garvozo.historian.gateway.util;

import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.LegacyAggregateAdapter;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.DataPointQueryKey;
import com.garvozo.historian.common.model.options.DataPointQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.common.model.options.ResultWriterOptions;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.Flags;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Historian Utilities - This class provides utility methods for the Historian Gateway functionality.
 */
public final class HistorianUtilities {

    /**
     * Private, so the class is used only through its static methods.
     */
    private HistorianUtilities() {
        // Intentionally empty
    }

    /**
     * Converts from {@link DataPointQueryOptions DataPointQueryOptions} and {@link ResultWriterOptions
     * ResultWriterOptions} to a {@link com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams
     * TagHistoryQueryParams}.
     *
     * @param queryOptions  The query options / query definitions data
     * @param writerOptions The result writer options to convert
     */
    public static TagHistoryQueryParams toLegacyQueryParams(DataPointQueryOptions<?> queryOptions,
                                                            ResultWriterOptions writerOptions) {
        // A query without a time range is rejected with IllegalArgumentException before any keys
        // are read, because the legacy params need both a start date and an end date.
        TimeRange timeRange = queryOptions.getTimeRange()
                .orElseThrow(() -> new IllegalArgumentException("Time range is required"));

        List<QualifiedPath> paths = new ArrayList<>();
        List<Aggregate> aggregates = new ArrayList<>();
        List<String> aliases = new ArrayList<>();

        // Paths and aliases receive one entry per key in key order, so their indices line up for
        // the legacy columns.
        getQueryKeys(queryOptions).forEach(key -> {
            QualifiedPath path = key.source();
            paths.add(path);
            // Raw queries add no aggregate and leave the list empty. An aggregated query adds one
            // entry per aggregated key, and an entry is null when that key's aggregation has no
            // legacy form.
            if (queryOptions instanceof AggregatedQueryOptions && key instanceof AggregatedQueryKey aggKey) {
                Aggregate aggregate = extractLegacyAggregate(aggKey);
                aggregates.add(aggregate);
            }

            // The alias is added at the same index as its path, keeping the two lists aligned.
            String alias = getAlias(path, writerOptions);
            aliases.add(alias);
        });

        // The return size falls back to -1 when unset. aggregationMode is set only when exactly
        // one aggregate was collected. A one-key aggregated query therefore supplies its aggregate
        // both as the column list and as the single mode. Two or more keys, or a raw query with an
        // empty list, pass null.
        return BasicTagHistoryQueryParams.newBuilder()
                .paths(paths)
                .aliases(aliases)
                .aggregationModes(aggregates)
                // set time range information
                .startDate(Date.from(timeRange.startTime()))
                .endDate(Date.from(timeRange.endTime()))
                .returnSize(queryOptions.getReturnSize().orElse(-1))
                .aggregationMode(aggregates.size() == 1 ? aggregates.get(0) : null)
                .returnFormat(toLegacyReturnFormat(writerOptions.getResultFormat()))
                .queryFlags(toLegacyQueryFlags(queryOptions.getExtendedProperties()))
                .build();
    }

    /**
     * Converts from a {@link Flags Flags} to a {@link PropertySet PropertySet}.  This conversion only supports
     * the historian specific flags defined in {@link HistorianProperties HistorianProperties}.
     *
     * @param flags The flags to convert.
     * @return The PropertySet equivalent of the input flags.
     */
    public static PropertySet fromLegacyQueryFlags(Flags flags) {
        PropertySet properties = new BasicPropertySet();

        // Check each of the 32 flag bits in turn
        for (int i = 0; i < 32; i++) {
            // Each pass tests one bit; for i = 3 the flag is 8.
            int flag = 1 << i;

            // Stop once the flag exceeds the raw value
            if (flags.rawValue() < flag) {
                break;
            }

            // Only set bits that have a matching HistorianProperties entry become properties, each
            // set to Boolean.TRUE. Unknown bits are dropped, and cleared bits leave their property
            // unset.
            if (flags.hasFlag(flag)) {
                HistorianProperties.getMatchingPropertyFromLegacyFlag(flag)
                        .ifPresent(prop -> properties.set(prop, Boolean.TRUE));
            }
        }
        return properties;
    }

    /**
     * Creates a {@link List} of {@link AggregatedQueryKey} from legacy parameters.
     */
    public static List<AggregatedQueryKey> createAggregatedQueryKeys(TagHistoryQueryParams params) {
        // When per-column aggregates are present, the i-th aggregate pairs with the i-th path, so
        // that list must be at least as long as the path list.
        List<? extends Path> paths = params.getPaths();
        List<Aggregate> aggregates = params.getColumnAggregationModes();
        Aggregate defaultAggregate = params.getAggregationMode();

        List<AggregatedQueryKey> keys = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            // A null column list means every path gets the single default aggregate.
            Aggregate aggregate = aggregates != null ? aggregates.get(i) : defaultAggregate;

            // convert paths to qualified paths if necessary
            QualifiedPath qualifiedPath = toQualifiedPath(path);

            // Every key uses FillMode.DERIVED, and its aggregate is wrapped in
            // LegacyAggregateAdapter, which extractLegacyAggregate unwraps on the way back to
            // legacy params.
            AggregatedQueryKey key = new AggregatedQueryKey(qualifiedPath,
                    LegacyAggregateAdapter.of(aggregate),
                    FillMode.DERIVED);
            keys.add(key);
        }

        return keys;
    }

    /**
     * Creates a {@link List} of {@link RawQueryKey} from legacy parameters.
     */
    public static List<RawQueryKey> createRawQueryKeys(TagHistoryQueryParams params) {
        // Keys keep the order of params.getPaths(), and Stream.toList returns an unmodifiable
        // list.
        return params.getPaths().stream()
                .map(HistorianUtilities::toQualifiedPath)
                .map(RawQueryKey::new)
                .toList();
    }

    /**
     * Converts an {@link AnnotationPoint} to the legacy {@code com.garvozo.ignition.common.sqltags.history.annotations.Annotation}.
     *
     * @param point The annotation point to convert
     */
    public static Annotation toLegacyAnnotation(AnnotationPoint point) {
        // An absent end time becomes a null end date, and the point's notes become the
        // annotation's data.
        return Annotation.newBuilder()
                .storageId(point.identifier())
                .path(point.source())
                .start(Date.from(point.startTime()))
                .end(point.endTime().map(Date::from).orElse(null))
                .data(point.value().notes())
                .path(point.source())
                .type(point.value().type())
                .build();
    }

    /**
     * Converts from the legacy {@link Annotation Annotation} to an {@link AnnotationPoint AnnotationPoint}.
     *
     * @param annotation The annotation to convert
     */
    public static AnnotationPoint toAnnotationPoint(Annotation annotation) {
        // A null data value becomes an empty string through defaultString. The range start is
        // converted directly, so it must be non-null, while a null end or lastUpdated passes
        // through as null.
        return AnnotationPoint.builder()
                .identifier(annotation.getStorageId())
                .source(annotation.getPath())
                .annotationType(annotation.getType())
                .notes(StringUtils.defaultString(annotation.getData()))
                .startTime(annotation.getRangeStart().toInstant())
                .endTime(Optional.ofNullable(annotation.getRangeEnd()).map(Date::toInstant).orElse(null))
                .lastUpdated(Optional.ofNullable(annotation.getLastUpdated()).map(Date::toInstant).orElse(null))
                .build();
    }

    /**
     * Converts from the legacy {@link Annotation Annotation} to an {@link AnnotationChangePoint
     * AnnotationChangePoint}.
     *
     * @param annotation The annotation to convert
     */
    public static AnnotationChangePoint toAnnotationChangePoint(Annotation annotation) {
        // Identifier, path and lastUpdated are copied in every case. A deleted annotation yields
        // an update whose point is null, while any other annotation carries its full converted
        // point.
        return AnnotationChangePoint.update(
                annotation.getStorageId(),
                annotation.getPath(),
                annotation.getLastUpdated() == null ? null : annotation.getLastUpdated().toInstant(),
                annotation.isDeleted() ? null : toAnnotationPoint(annotation)
        );
    }

    public static ThreadFactory createThreadFactory(String name) {
        return TPC.newThreadFactory(name, HistorianConstants.SYSTEM_ID);
    }

    /**
     * Any options that are not AggregatedQueryOptions are cast to RawQueryOptions. A different
     * DataPointQueryOptions subtype would therefore throw ClassCastException here.
     */
    private static List<? extends DataPointQueryKey> getQueryKeys(DataPointQueryOptions<?> queryOptions) {
        return queryOptions instanceof AggregatedQueryOptions aggregated ?
                aggregated.getQueryKeys() :
                ((RawQueryOptions) queryOptions).getQueryKeys();
    }

    /**
     * When the writer options hold no alias for the path, the header falls back to the path's full
     * string form.
     */
    private static String getAlias(QualifiedPath path, ResultWriterOptions writerOptions) {
        String pathString = path.toString();
        return writerOptions.getHeaderAliasOrDefault(pathString, pathString);
    }

    private static Aggregate extractLegacyAggregate(AggregatedQueryKey key) {
        // Aggregations not created through LegacyAggregateAdapter have no legacy Aggregate and map
        // to null.
        return key.aggregationType() instanceof LegacyAggregateAdapter laa ? laa.aggregate() : null;
    }

    private static ReturnFormat toLegacyReturnFormat(ResultWriterOptions.ResultFormat format) {
        // WIDE and TALL map to their legacy counterparts; any other format, including null,
        // becomes Calculations.
        return format == ResultWriterOptions.ResultFormat.WIDE ? ReturnFormat.Wide :
                format == ResultWriterOptions.ResultFormat.TALL ? ReturnFormat.Tall :
                        ReturnFormat.Calculations;
    }

    private static Flags toLegacyQueryFlags(PropertySet properties) {
        Flags flags = new Flags();
        // Properties with no matching legacy flag are skipped. Each matched flag is set to its
        // value's boolean form through TypeUtilities.toBool.
        for (PropertyValue propertyValue : properties) {
            Property<?> property = propertyValue.getProperty();
            Object value = propertyValue.getValue();
            HistorianProperties.getMatchingLegacyFlag(property.getName())
                    .ifPresent(flag -> flags.setFlag(flag, TypeUtilities.toBool(value)));
        }
        return flags;
    }

    /**
     * A QualifiedPath is returned as it is, and a TagPath is converted through QualifiedPathUtils,
     * so callers in this class never get null back.
     */
    private static QualifiedPath toQualifiedPath(@Nullable Path p) {
        if (p instanceof QualifiedPath qualifiedPath) {
            return qualifiedPath;
        } else if (p instanceof TagPath tagPath) {
            return QualifiedPathUtils.fromHistoricalTagPathNew(tagPath);
        } else {
            // Any other (or null) path falls back to an empty qualified path
            return new QualifiedPath();
        }
    }
}
