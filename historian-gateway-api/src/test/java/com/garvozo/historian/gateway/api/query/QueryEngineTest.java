/*
 * Exercises the query side of AbstractQueryEngine through a small subclass that resolves exactly
 * one node. Each test builds options, calls engine.query with a processor, and then checks what
 * reached that processor: the points, the completion flag, per-key context values and the engine's
 * query timer in the gateway metric registry. Raw, metadata and annotation queries all pair keys
 * with nodes through mapKeysToNodes, which in turn depends on lookupNode. The tests expect a key
 * whose path is unknown to produce no point and to carry Bad_NotFound. Two further tests cover
 * path normalization and an aggregated query that the engine cannot answer.
 */
package com.garvozo.historian.gateway.api.query;

import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.LegacyAggregateAdapter;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.paths.StandardHistorianPathAdapter;
import com.garvozo.historian.gateway.api.query.browsing.BrowsePublisher;
import com.garvozo.historian.gateway.api.query.processor.AnnotationPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.DefaultAnnotationProcessor;
import com.garvozo.historian.gateway.api.query.processor.DefaultMetadataProcessor;
import com.garvozo.historian.gateway.api.query.processor.MetadataPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.ProcessingContext;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.standin.StandInGateway;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryEngineTest {

    /**
     * KNOWN is the only path that lookupNode resolves. MISSING differs only in its last tag
     * segment, so it is well formed but is never found.
     */
    private static final QualifiedPath KNOWN = QualifiedPath.of("sys", "gw").extend("prov", "default").extend("tag", "Flow");
    private static final QualifiedPath MISSING = QualifiedPath.of("sys", "gw").extend("prov", "default").extend("tag", "Gone");
    private static final Instant T0 = Instant.parse("2026-03-01T00:00:00Z");

    /**
     * This record is the smallest HistoricalNode the engine needs. It has no retired time, so the
     * node counts as live from its created time onward.
     */
    private record Node(UUID nodeId, QualifiedPath source, Optional<DataType> dataType, Instant createdTime,
                        Optional<Instant> retiredTime) implements HistoricalNode {
    }

    /**
     * Knows one node and answers each query with a point of it.
     */
    private static class OneNodeEngine extends AbstractQueryEngine {
        /**
         * This is the one node the engine knows. Its Float8 data type is what the raw test expects
         * to read back as the DATA_TYPE context value of the known key. The id is random for each
         * engine instance.
         */
        private final Node node = new Node(UUID.randomUUID(), KNOWN, Optional.of(DataType.Float8), T0, Optional.empty());

        OneNodeEngine(StandInGateway gateway) {
            // The name "one-node" becomes part of the timer name that the raw test reads,
            // historian.one-node.query.
            super(gateway, "one-node", LoggerEx.newBuilder().build("test"));
        }

        @Override
        protected Optional<Integer> doQueryRaw(RawQueryOptions options, RawPointProcessor processor) {
            // The test expects this map to hold only the keys that resolved to a node. With one
            // known key and one missing key, exactly one 1.5 point at T0 is sent, and the method
            // returns Optional.of(1).
            var nodes = mapKeysToNodes(options, processor, RawQueryKey::source);
            nodes.forEach((key, found) ->
                processor.onPointAvailable(key, DataPointFactory.createAtomicPoint(1.5, QualityCode.Good, T0, found.source())));
            // Completion is signalled after every point has been sent. The raw test asserts the
            // processor's complete flag.
            processor.onComplete();
            return Optional.of(nodes.size());
        }

        @Override
        protected Optional<Integer> doQueryMetadata(MetadataQueryOptions options, MetadataPointProcessor processor) {
            // Metadata keys are matched by identifier. Each key that is found gets an empty
            // metadata point whose source is KNOWN.
            var nodes = mapKeysToNodes(options, processor, MetadataQueryKey::identifier);
            nodes.keySet().forEach(key -> processor.onPointAvailable(key, MetadataPoint.empty(KNOWN)));
            processor.onComplete();
            return Optional.of(nodes.size());
        }

        @Override
        protected Optional<Integer> doQueryAnnotations(AnnotationQueryOptions options, AnnotationPointProcessor processor) {
            // Each annotation carries the notes "note". The test reads that value back both from
            // the typed results and from the legacy annotation view.
            var nodes = mapKeysToNodes(options, processor, AnnotationQueryKey::identifier);
            nodes.keySet().forEach(key -> processor.onPointAvailable(key, AnnotationPoint.builder().source(KNOWN)
                .identifier(UUID.randomUUID()).startTime(T0).annotationType("marker").notes("note").build()));
            processor.onComplete();
            return Optional.of(nodes.size());
        }

        @Override
        protected Map<QualifiedPath, ? extends HistoricalNode> queryForHistoricalNodes(Set<QualifiedPath> sourcePaths, TimeRange timeRange) {
            // The batch lookup always answers with no nodes. Only lookupNode can resolve a path in
            // this engine.
            return Map.of();
        }

        @Override
        protected Optional<? extends HistoricalNode> lookupNode(QualifiedPath sourcePath) {
            // The match is exact equality with KNOWN, so any other path, MISSING included, gives
            // an empty Optional.
            return KNOWN.equals(sourcePath) ? Optional.of(node) : Optional.empty();
        }

        @Override
        protected boolean isEngineUnavailable() {
            return false;
        }

        @Override
        protected void doBrowse(QualifiedPath root, BrowseFilter filter, BrowsePublisher results) {
        }
    }

    /**
     * Keeps what the engine hands over.
     */
    private static class CollectingProcessor implements RawPointProcessor {
        /**
         * The context is kept from onInitialize so the test can look up per-key values after the
         * query returns.
         */
        ProcessingContext<RawQueryKey, DataPointType> context;
        final List<AtomicPoint<?>> points = new ArrayList<>();
        QualityCode error;
        boolean complete;

        @Override
        public boolean onInitialize(ProcessingContext<RawQueryKey, DataPointType> context) {
            this.context = context;
            return true;
        }

        @Override
        public boolean onPointAvailable(RawQueryKey queryKey, AtomicPoint<?> point) {
            // ArrayList.add returns true, so every point is accepted and kept in arrival order.
            return points.add(point);
        }

        @Override
        public void onKeyFailure(RawQueryKey queryKey, QualityCode qualityCode) {
        }

        @Override
        public void onError(QualityCode qualityCode) {
            error = qualityCode;
        }

        @Override
        public void onError(Exception exception) {
            // Any exception is collapsed to Error_Exception, so both onError variants write to the
            // same error field.
            error = QualityCode.Error_Exception;
        }

        @Override
        public void onComplete() {
            complete = true;
        }
    }

    /**
     * JUnit creates a new test instance for each test method by default. Each test therefore gets
     * its own gateway, its own metric registry and its own engine, which is why the timer count
     * starts from zero in every test.
     */
    private final StandInGateway gateway = new StandInGateway("gw");
    private final OneNodeEngine engine = new OneNodeEngine(gateway);

    @Test
    void rawResultsReachTheProcessorWithTheNodeContext() {
        CollectingProcessor processor = new CollectingProcessor();
        RawQueryKey known = new RawQueryKey(KNOWN);
        RawQueryKey missing = new RawQueryKey(MISSING);
        // The window is 60 seconds from T0, with one key that resolves and one that does not.
        engine.query(RawQueryOptions.builder().addQueryKey(known).addQueryKey(missing)
            .startTime(T0).endTime(T0.plusSeconds(60)).build(), processor);

        // Only the known key's 1.5 value arrives. The missing key contributes no point.
        assertEquals(List.of(1.5), processor.points.stream().map(AtomicPoint::value).toList());
        assertTrue(processor.complete);
        // The known key's context holds the node's data type, and the missing key's context holds
        // Bad_NotFound as its quality.
        assertEquals(DataType.Float8, processor.context.getContextValue(known, HistorianProperties.DATA_TYPE).orElseThrow());
        assertEquals(QualityCode.Bad_NotFound,
            processor.context.getContextValue(missing, HistorianProperties.QUALITY_CODE).orElseThrow());
        // One call to query counts once on the timer. The timer name is built from the engine name
        // given in the constructor.
        assertEquals(1, gateway.getMetricRegistry().timer("historian.one-node.query").getCount());
    }

    @Test
    void aHistprovPathKeepsItsTagAndABareOneIsTheRoot() {
        // The supplier gives the gateway name "gw" to the adapter.
        var adapter = StandardHistorianPathAdapter.of(() -> "gw");
        // The histprov segment is dropped and the tag segment is kept, so histprov:H/tag:Flow
        // becomes tag:Flow.
        assertEquals(QualifiedPath.of("tag", "Flow"), adapter.normalize(QualifiedPath.of("histprov", "H").extend("tag", "Flow")));
        // A path that has only the histprov segment normalizes to an empty path.
        assertEquals(new QualifiedPath(), adapter.normalize(QualifiedPath.of("histprov", "H")));
    }

    @Test
    void aggregatedQueryWithoutNativeAggregatesIsUnsupported() {
        // This processor records only the quality code passed to onError(QualityCode), and ignores
        // every other callback.
        var processor = new com.garvozo.historian.gateway.api.query.processor.AggregatedPointProcessor() {
            QualityCode error;

            @Override
            public boolean onInitialize(ProcessingContext<AggregatedQueryKey, DataPointType> context) {
                return true;
            }

            @Override
            public boolean onPointAvailable(AggregatedQueryKey queryKey, com.garvozo.historian.common.model.data.AggregatedPoint<?, ?> point) {
                return true;
            }

            @Override
            public void onKeyFailure(AggregatedQueryKey queryKey, QualityCode qualityCode) {
            }

            @Override
            public void onError(QualityCode qualityCode) {
                error = qualityCode;
            }

            @Override
            public void onError(Exception exception) {
            }

            @Override
            public void onComplete() {
            }
        };
        // The query asks for the Maximum aggregate over one hour in 10-minute windows.
        // OneNodeEngine overrides no aggregated query method, and the test expects the query to be
        // refused with Bad_Unsupported.
        engine.query(AggregatedQueryOptions.builder()
            .addQueryKey(AggregatedQueryKey.of(KNOWN, LegacyAggregateAdapter.of(AggregationMode.Maximum)))
            .startTime(T0).endTime(T0.plusSeconds(3600)).withMinuteWindows(10).build(), processor);
        assertEquals(QualityCode.Bad_Unsupported, processor.error);
    }

    @Test
    void metadataAndAnnotationResultsReachTheDefaultProcessors() {
        List<MetadataQueryKey> metadataKeys = List.of(new MetadataQueryKey(KNOWN));
        // The processor is given the keys it should expect and the query id "q1".
        DefaultMetadataProcessor metadata = new DefaultMetadataProcessor(metadataKeys, "q1");
        engine.query(MetadataQueryOptions.builder().addQueryKeys(metadataKeys).build(), metadata);
        // Only the source of each result is compared, and the expected value is KNOWN.
        assertEquals(List.of(MetadataPoint.empty(KNOWN).source()),
            metadata.getResults().getResults().stream().map(MetadataPoint::source).toList());

        List<AnnotationQueryKey> annotationKeys = List.of(new AnnotationQueryKey(KNOWN));
        DefaultAnnotationProcessor annotations = new DefaultAnnotationProcessor(annotationKeys, "q2");
        engine.query(AnnotationQueryOptions.builder().addQueryKeys(annotationKeys).startTime(T0).build(), annotations);
        // The same notes are reachable both from the typed result value and as the data of the
        // legacy annotation.
        assertEquals("note", annotations.getResults().getResults().iterator().next().value().notes());
        assertEquals("note", annotations.getAsLegacyAnnotations().get(0).getData());

        // A query whose keys all miss reports Bad_NotFound as the result quality.
        DefaultMetadataProcessor none = new DefaultMetadataProcessor(List.of(new MetadataQueryKey(MISSING)), "q3");
        engine.query(MetadataQueryOptions.builder().addQueryKey(new MetadataQueryKey(MISSING)).build(), none);
        assertEquals(QualityCode.Bad_NotFound, none.getResults().getResultQuality());
    }
}
