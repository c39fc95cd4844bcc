/*
 * Holds the tests every storing historian must pass and the helpers they use; a subclass picks the
 * type, its settings and whether retired sources can be browsed, and inherits every test. start()
 * creates the historian through the type's extension point and starts it, the store helpers write
 * Good points ten seconds apart and wait for the storage engine's result, and the raw, browse,
 * annotation and metadata helpers read back through the query engine or a HistorianQueryInterface.
 * stop() shuts the storage engine, the historian and the gateway after each test, and
 * assertEventually polls reads that may lag behind a store.
 */
package com.garvozo.historian.gateway.types;

import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.Historian;
import com.garvozo.historian.gateway.api.HistorianExtensionPoint;
import com.garvozo.historian.gateway.api.HistorianProvider;
import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.processor.DefaultAnnotationProcessor;
import com.garvozo.historian.gateway.api.query.processor.DefaultMetadataProcessor;
import com.garvozo.historian.gateway.api.query.processor.ProcessingContext;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.historian.gateway.interop.HistorianQueryInterface;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.historian.HistorianBrowseTraits;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.standin.StandInGateway;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that every storing historian does, run against one type as its extension point creates
 * it from settings.
 */
public abstract class StoringHistorianJobs {

    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * gateway.
     */
    protected final StandInGateway gateway = new StandInGateway("gw");
    /**
     * One hour before now, cut to whole seconds: at 12:34:56.789, t0 is 11:34:56, so values stored
     * from t0 fall well inside the default raw window of t0-1 s to t0+1 h.
     */
    protected final Instant t0 = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
    /**
     * Null until start() or a subclass assigns it, which is why stop() checks it.
     */
    protected Historian<?> historian;

    protected abstract HistorianExtensionPoint<?> type();

    protected abstract HistorianSettings settings();

    protected QualifiedPath path(String tag) {
        // For tag Line/Flow the path is histprov with this provider's name, then sys gw, prov
        // default and tag Line/Flow; browseListsTheStoredTree browses tag Line and finds Flow
        // under it.
        return QualifiedPath.of("histprov", name()).extend("sys", "gw").extend("prov", "default").extend("tag", tag);
    }

    protected String name() {
        // The same lowercased type id names the resource in start() and the histprov segment in
        // path(), so the paths refer to the historian that start() creates.
        return type().typeId().toLowerCase();
    }

    /**
     * Whether the browse can show retired sources when asked to.
     */
    protected abstract boolean browsesRetiredSources();

    protected Historian<?> start() throws Exception {
        // settings() is read here and nowhere else in this class, so a subclass must set its
        // settings before calling start().
        historian = type().createHistorianProvider(gateway, new DecodedResource<>(name(), true,
            new ExtensionPointConfig<>(new HistorianProvider(type().typeId()), settings())));
        historian.startup();
        return historian;
    }

    @AfterEach
    void stop() {
        if (historian != null) {
            // The storage engine, if there is one, is shut before the historian, and the gateway
            // last.
            historian.getStorageEngine().ifPresent(engine -> engine.shutdown());
            historian.shutdown();
        }
        gateway.shutdown();
    }

    protected void store(QualifiedPath path, Object... valuesEveryTenSeconds) throws Exception {
        storeFrom(t0, path, valuesEveryTenSeconds);
    }

    protected void storeFrom(Instant start, QualifiedPath path, Object... valuesEveryTenSeconds) throws Exception {
        List<AtomicPoint<?>> points = new ArrayList<>();
        for (int i = 0; i < valuesEveryTenSeconds.length; i++) {
            // Point i is stamped start + 10·i s with Good quality: three values from t0 land at
            // t0, t0+10 s and t0+20 s.
            points.add(DataPointFactory.createAtomicPoint(valuesEveryTenSeconds[i], QualityCode.Good, start.plusSeconds(10L * i), path));
        }
        // Blocks on the store's future; a result whose quality is not good fails the test, and a
        // failed future makes get throw.
        assertTrue(historian.getStorageEngine().orElseThrow().storeAtomic(points).toCompletableFuture().get().qualityCode().isGood());
    }

    protected List<Object> raw(QualifiedPath path) {
        // One second before t0 to an hour after it, enough for values stored from t0 in ten-second
        // steps.
        return raw(path, t0.minusSeconds(1), t0.plusSeconds(3600));
    }

    protected List<Object> raw(QualifiedPath path, Instant start, Instant end) {
        return raw(historian.getQueryEngine().orElseThrow(), path, start, end);
    }

    /**
     * The values, or the failures, that a raw query of the path gives.
     */
    public static List<Object> raw(QueryEngine engine, QualifiedPath path, Instant start, Instant end) {
        List<Object> values = new ArrayList<>();
        // One key over the given window; every callback writes into the same list, so key failures
        // and errors appear as QualityCode or Exception entries beside the values and break any
        // equality with an expected list of values.
        engine.query(RawQueryOptions.builder().addQueryKey(new RawQueryKey(path))
            .startTime(start).endTime(end).build(), new RawPointProcessor() {
                public boolean onInitialize(ProcessingContext<RawQueryKey, DataPointType> context) {
                    return true;
                }

                public boolean onPointAvailable(RawQueryKey key, AtomicPoint<?> point) {
                    values.add(point.value());
                    return true;
                }

                public void onKeyFailure(RawQueryKey key, QualityCode quality) {
                    values.add(quality);
                }

                public void onError(QualityCode quality) {
                    values.add(quality);
                }

                public void onError(Exception exception) {
                    values.add(exception);
                }

                public void onComplete() {
                }
            });
        return values;
    }

    protected Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        // Each browse wraps the current historian in a new HistorianQueryInterface.
        return new HistorianQueryInterface(historian).browse(root, filter);
    }

    protected List<AnnotationPoint> annotations(QualifiedPath path) {
        List<AnnotationQueryKey> keys = List.of(new AnnotationQueryKey(path));
        // The processor collects the results under the given name; the window of t0-60 s to t0+1 h
        // covers annotations started at t0 or t0+5 s.
        DefaultAnnotationProcessor processor = new DefaultAnnotationProcessor(keys, "annotations");
        historian.getQueryEngine().orElseThrow().query(AnnotationQueryOptions.builder().addQueryKeys(keys)
            .startTime(t0.minusSeconds(60)).endTime(t0.plusSeconds(3600)).build(), processor);
        return new ArrayList<>(processor.getResults().getResults());
    }

    /**
     * Writes to QuestDB become visible when its WAL is applied, a moment after they are stored.
     */
    public static <T> void assertEventually(T expected, Supplier<T> actual) throws InterruptedException {
        // Reads at least once, then every 100 ms while the value differs and less than 15 s have
        // passed; the last value read goes to assertEquals, so a timeout fails with the value
        // actually seen.
        long deadline = System.currentTimeMillis() + 15_000;
        T value = actual.get();
        while (!expected.equals(value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            value = actual.get();
        }
        assertEquals(expected, value);
    }

    protected List<Object> metadataUnits(QualifiedPath path) {
        List<MetadataQueryKey> keys = List.of(new MetadataQueryKey(path));
        DefaultMetadataProcessor processor = new DefaultMetadataProcessor(keys, "metadata");
        historian.getQueryEngine().orElseThrow().query(MetadataQueryOptions.builder().addQueryKeys(keys).build(), processor);
        // Gives each metadata point's EngUnit property, in the order the processor returns them.
        return processor.getResults().getResults().stream().map(m -> (Object) m.value().get(WellKnownTagProps.EngUnit)).toList();
    }

    @Test
    void storedValuesMetadataAndAnnotationsReadBack() throws Exception {
        start();
        QualifiedPath flow = path("Line/Flow");
        // Stores 1.5, 2.5 and 4.0 at t0, t0+10 s and t0+20 s under a tag inside the Line folder.
        store(flow, 1.5, 2.5, 4.0);
        assertEventually(List.of(1.5, 2.5, 4.0), () -> raw(flow));

        BasicPropertySet props = new BasicPropertySet();
        props.set(WellKnownTagProps.EngUnit, "m3/h");
        // Metadata goes through storeComplex, not storeAtomic; the point carries an engineering
        // unit and is stamped t0.
        MetadataPoint metadata = MetadataPoint.builder().values(props).source(flow).timestamp(t0).build();
        assertTrue(historian.getStorageEngine().orElseThrow().storeComplex(List.of(metadata)).toCompletableFuture().get().qualityCode().isGood());
        assertEventually(List.of("m3/h"), () -> metadataUnits(flow));

        // An annotation of type note, starting five seconds after t0 and so inside the annotation
        // query window.
        AnnotationPoint note = AnnotationPoint.builder().source(flow).annotationType("note").notes("pump started")
            .startTime(t0.plusSeconds(5)).build();
        assertTrue(historian.getStorageEngine().orElseThrow().storeComplex(List.of(note)).toCompletableFuture().get().qualityCode().isGood());
        assertEventually(List.of("pump started"), () -> notes(flow));
    }

    protected List<String> notes(QualifiedPath path) {
        return annotations(path).stream().map(a -> a.value().notes()).toList();
    }

    @Test
    void browseListsTheStoredTree() throws Exception {
        start();
        store(path("Line/Flow"), 1.0);
        store(path("Line/Level"), 2.0);
        // The same prefix as path(), ending at the folder tag Line; the names are sorted because
        // the browse order is not checked.
        QualifiedPath line = QualifiedPath.of("histprov", name()).extend("sys", "gw").extend("prov", "default").extend("tag", "Line");
        List<String> children = browse(line, new BrowseFilter()).getResults().stream()
            .map(result -> result.getPath().getLastPathComponent()).sorted().toList();
        assertEquals(List.of("Flow", "Level"), children);
    }

    @Test
    void renamedSourceKeepsItsValuesAndRetiredSourceLeavesTheBrowse() throws Exception {
        start();
        QualifiedPath before = path("Old");
        QualifiedPath after = path("New");
        store(before, 1.0, 2.0);
        // Renames Old to New at t0+30 s; the values stored at t0 and t0+10 s must then be read
        // under the new path.
        assertTrue(historian.getStorageEngine().orElseThrow()
            .applyChanges(List.of(SourceChangePoint.update(before, after, t0.plusSeconds(30)))).toCompletableFuture().get().qualityCode().isGood());
        assertEventually(List.of(1.0, 2.0), () -> raw(after));

        // Retires New at t0+40 s; a plain browse of the provider must then leave it out.
        assertTrue(historian.getStorageEngine().orElseThrow()
            .applyChanges(List.of(SourceChangePoint.retirement(after, t0.plusSeconds(40)))).toCompletableFuture().get().qualityCode().isGood());
        QualifiedPath root = QualifiedPath.of("histprov", name()).extend("sys", "gw").extend("prov", "default");
        assertTrue(browse(root, new BrowseFilter()).getResults().stream().noneMatch(r -> "New".equals(r.getPath().getLastPathComponent())));
        BrowseFilter withRetired = new BrowseFilter();
        withRetired.setTrait(HistorianBrowseTraits.INCLUDE_RETIRED, true);
        // With INCLUDE_RETIRED set, New is listed exactly when the subclass says its historian
        // browses retired sources.
        assertEquals(browsesRetiredSources(),
            browse(root, withRetired).getResults().stream().anyMatch(r -> "New".equals(r.getPath().getLastPathComponent())));
    }

    @Test
    void annotationsAreUpdatedAndDeleted() throws Exception {
        start();
        QualifiedPath flow = path("Flow");
        store(flow, 1.0);
        AnnotationPoint note = AnnotationPoint.builder().source(flow).annotationType("note").notes("first")
            .startTime(t0).build();
        // The result is not checked here; the assertEventually after it shows whether the note was
        // stored.
        historian.getStorageEngine().orElseThrow().storeComplex(List.of(note)).toCompletableFuture().get();
        assertEventually(List.of("first"), () -> notes(flow));
        // The identifier comes from the stored annotation; the edit reuses it so that the update
        // and the later delete both target this note.
        AnnotationPoint stored = annotations(flow).get(0);

        AnnotationPoint edited = AnnotationPoint.builder().source(flow).annotationType("note").notes("second")
            .startTime(t0).identifier(stored.identifier()).build();
        assertTrue(historian.getStorageEngine().orElseThrow().applyChanges(List.of(
            AnnotationChangePoint.update(stored.identifier(), flow, Instant.now(), edited))).toCompletableFuture().get().qualityCode().isGood());
        assertEventually(List.of("second"), () -> notes(flow));

        assertTrue(historian.getStorageEngine().orElseThrow().applyChanges(List.of(
            AnnotationChangePoint.delete(stored.identifier(), flow, Instant.now()))).toCompletableFuture().get().qualityCode().isGood());
        // After the delete the annotation query must give no notes at all.
        assertEventually(List.of(), () -> notes(flow));
    }
}
