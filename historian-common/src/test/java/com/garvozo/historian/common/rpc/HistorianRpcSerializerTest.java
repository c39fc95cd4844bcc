/*
 * Encodes and decodes historian model objects with the ProtoRpcSerializer from
 * HistorianRpcSerializer.get(), then checks that what matters comes back equal. One test covers
 * each family: query and result-writer options, then data, metadata, annotation and change points
 * with a derived quality code, then browse filters and browse results including an error result.
 * Options are compared getter by getter, points element by element, and the remaining objects
 * mostly with equals.
 */
package com.garvozo.historian.common.rpc;

import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.LegacyAggregateAdapter;
import com.garvozo.historian.common.model.TimeWindow;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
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
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.historian.HistorianBrowseTraits;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HistorianRpcSerializerTest {

    /**
     * A three-level path whose tag part holds a slash, so nested names must survive encoding.
     */
    private static final QualifiedPath TAG = QualifiedPath.of("histprov", "Core").extend("prov", "default").extend("tag", "Line/Flow");
    /**
     * START and END span exactly one hour, which the aggregated window check below relies on.
     */
    private static final Instant START = Instant.parse("2026-01-01T00:00:00Z");
    private static final Instant END = Instant.parse("2026-01-01T01:00:00Z");

    /**
     * One serializer per test instance, used for both directions.
     */
    private final ProtoRpcSerializer serializer = HistorianRpcSerializer.get();

    /**
     * The cast is unchecked, so a decoded object of another type only fails where the result is
     * used.
     */
    @SuppressWarnings("unchecked")
    private <T> T roundTrip(T value) {
        return (T) serializer.decode(serializer.encode(value));
    }

    @Test
    void queryOptionsCrossTheWireUnchanged() {
        // Many settings are set at once so a single round trip covers bounds, return size,
        // excluded observations, the quality filter and an extended property.
        RawQueryOptions raw = RawQueryOptions.builder()
            .addQueryKey(new RawQueryKey(TAG))
            .startTime(START).endTime(END).includeBounds()
            .returnSize(50)
            .excludeObservations()
            .includeGoodQuality(true)
            .addPropertyValue(HistorianProperties.NO_SEED_VALUES, true)
            .build();
        RawQueryOptions rawBack = roundTrip(raw);
        // Compared piece by piece, not with equals on the whole options object.
        assertEquals(raw.getQueryKeys(), rawBack.getQueryKeys());
        assertEquals(raw.getTimeRange(), rawBack.getTimeRange());
        assertEquals(raw.getReturnSize(), rawBack.getReturnSize());
        assertTrue(rawBack.areObservationsExcluded());
        assertArrayEquals(raw.getQualityLevelFilter().getAcceptedLevelValues(), rawBack.getQualityLevelFilter().getAcceptedLevelValues());
        // The extended property comes back as the Boolean true that was stored.
        assertEquals(true, rawBack.getExtendedPropertyValue(HistorianProperties.NO_SEED_VALUES).orElseThrow());

        // The key carries both an aggregate, Maximum, and a fill mode, PREV.
        AggregatedQueryOptions aggregated = AggregatedQueryOptions.builder()
            .addQueryKey(AggregatedQueryKey.of(TAG, LegacyAggregateAdapter.of(AggregationMode.Maximum), FillMode.PREV))
            .startTime(START).endTime(END)
            .withMinuteWindows(10)
            .build();
        AggregatedQueryOptions aggregatedBack = roundTrip(aggregated);
        assertEquals(aggregated.getQueryKeys(), aggregatedBack.getQueryKeys());
        // Ten-minute windows over the one-hour range give a return size of 60 / 10 = 6 on the
        // decoded object.
        assertEquals(TimeWindow.ofMinutes(10), aggregatedBack.getTimeWindow());
        assertEquals(6, aggregatedBack.getReturnSize().orElseThrow());

        MetadataQueryOptions metadata = MetadataQueryOptions.builder()
            .addQueryKey(new MetadataQueryKey(TAG)).startTime(START).endTime(END).build();
        MetadataQueryOptions metadataBack = roundTrip(metadata);
        assertEquals(metadata.getQueryKeys(), metadataBack.getQueryKeys());
        assertEquals(metadata.getTimeRange(), metadataBack.getTimeRange());

        // The annotation type filter set through allowedTypes must come back equal.
        AnnotationQueryOptions annotations = AnnotationQueryOptions.builder()
            .addQueryKey(new AnnotationQueryKey(TAG)).startTime(START).endTime(END).allowedTypes("range").build();
        AnnotationQueryOptions annotationsBack = roundTrip(annotations);
        assertEquals(annotations.getQueryKeys(), annotationsBack.getQueryKeys());
        assertEquals(annotations.getTypeFilter(), annotationsBack.getTypeFilter());

        // Writer options carry the TALL format and one header alias, a to b.
        ResultWriterOptions writer = ResultWriterOptions.builder()
            .resultFormat(ResultWriterOptions.ResultFormat.TALL).addHeaderAlias("a", "b").build();
        ResultWriterOptions writerBack = roundTrip(writer);
        assertEquals(writer.getResultFormat(), writerBack.getResultFormat());
        assertEquals(writer.getHeaderAliasMap(), writerBack.getHeaderAliasMap());
    }

    @Test
    void pointsAndChangesCrossTheWireUnchanged() {
        // Three points cover a number with Good quality, text with Bad_Stale, and a null point
        // with Uncertain quality.
        List<AtomicPoint<?>> points = List.of(
            DataPointFactory.createAtomicPoint(42.5, QualityCode.Good, START, TAG),
            DataPointFactory.createAtomicPoint("text", QualityCode.Bad_Stale, END, TAG),
            DataPointFactory.createNullPoint(TAG, QualityCode.Uncertain, START));
        List<AtomicPoint<?>> pointsBack = roundTrip(points);
        assertEquals(points.size(), pointsBack.size());
        // List order must be kept, since points are matched by index on value, quality, timestamp
        // and source.
        for (int i = 0; i < points.size(); i++) {
            assertEquals(points.get(i).value(), pointsBack.get(i).value());
            assertEquals(points.get(i).quality(), pointsBack.get(i).quality());
            assertEquals(points.get(i).timestamp(), pointsBack.get(i).timestamp());
            assertEquals(points.get(i).source(), pointsBack.get(i).source());
        }

        // Two properties of different value classes, String and Integer, test typed property
        // values.
        MetadataPoint metadata = MetadataPoint.builder().source(TAG).timestamp(START)
            .addValue(PropertyValue.of(new BasicProperty<>("engUnit", String.class), "m3/h"))
            .addValue(PropertyValue.of(new BasicProperty<>("maxValue", Integer.class), 100))
            .build();
        // From here on whole objects are compared with equals.
        assertEquals(metadata, roundTrip(metadata));

        // The random identifier is reused below by the change points.
        AnnotationPoint annotation = AnnotationPoint.builder().source(TAG).identifier(UUID.randomUUID())
            .startTime(START).endTime(END).annotationType("range").notes("pump off").build();
        assertEquals(annotation, roundTrip(annotation));

        // An update carries the full annotation, while a delete carries only identifier, source
        // and time.
        AnnotationChangePoint update = AnnotationChangePoint.update(annotation.identifier(), TAG, END, annotation);
        assertEquals(update, roundTrip(update));
        AnnotationChangePoint delete = AnnotationChangePoint.delete(annotation.identifier(), TAG, END);
        assertEquals(delete, roundTrip(delete));

        // A rename maps TAG to a path one tag level deeper.
        SourceChangePoint rename = SourceChangePoint.update(TAG, TAG.extend("tag", "Renamed"), END);
        assertEquals(rename, roundTrip(rename));
        SourceChangePoint retirement = SourceChangePoint.retirement(TAG, END);
        assertEquals(retirement, roundTrip(retirement));

        // A derived quality code must keep its diagnostic message as well as its equality.
        QualityCode failure = QualityCode.Bad_Failure.derive("disk full");
        QualityCode failureBack = roundTrip(failure);
        assertEquals(failure, failureBack);
        assertEquals("disk full", failureBack.getDiagnosticMessage());
    }

    @Test
    void browseFilterAndResultsCrossTheWireUnchanged() {
        // Every filter setting is given a value so each one is checked after decoding.
        BrowseFilter filter = new BrowseFilter();
        filter.addNameFilter("tag", "Flo*");
        filter.setTrait(HistorianBrowseTraits.INCLUDE_METADATA, true);
        filter.setMaxResults(10);
        filter.setRecursive(true);
        filter.setContinuationPoint("page-2");
        BrowseFilter filterBack = roundTrip(filter);
        // Name filters come back as an array whose first entry holds the type id and the pattern.
        assertEquals("tag", filterBack.getNameFilters()[0].getTypeId());
        assertArrayEquals(new String[] {"Flo*"}, filterBack.getNameFilters()[0].getFilters());
        assertEquals(true, filterBack.getTraits().get(HistorianBrowseTraits.INCLUDE_METADATA));
        assertEquals(10, filterBack.getMaxResults());
        assertTrue(filterBack.isRecursive());
        assertEquals("page-2", filterBack.getContinuationPoint());

        // A folder result, flagged true with display path and type, and a tag result flagged
        // false.
        BasicResult folder = new BasicResult(QualifiedPath.of("histprov", "Core").extend("tag", "Line"), true);
        folder.setDisplayPath(StringPath.parse("Line"));
        folder.setType("folder");
        BasicResult tag = new BasicResult(TAG, false);
        List<Object> entries = new ArrayList<>(List.of(folder, tag));
        Results<Object> results = Results.of(entries);
        results.setContinuationPoint("next");
        Results<Object> resultsBack = roundTrip(results);
        // Both result collections are copied to lists so the comparison is by elements in order,
        // whatever collection type decoding yields.
        assertEquals(List.copyOf(results.getResults()), List.copyOf(resultsBack.getResults()));
        assertEquals("next", resultsBack.getContinuationPoint());

        // An error result must keep its quality and come back with no entries.
        Results<Object> failed = roundTrip(Results.error(QualityCode.Bad_NotFound));
        assertEquals(QualityCode.Bad_NotFound, failed.getResultQuality());
        assertTrue(failed.getResults().isEmpty());
    }
}
