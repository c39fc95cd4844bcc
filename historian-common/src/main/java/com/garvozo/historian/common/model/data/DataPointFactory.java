package com.garvozo.historian.common.model.data;

import com.garvozo.historian.common.model.AggregationType;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Factory for creating appropriate DataPoint implementations based on value type.
 *
 * <p>This factory handles type-specific implementations for a fixed set of common data types;
 * values of other types are rejected.
 *
 * <p>The factory maintains a map of specialized constructors for each supported type.
 */
public class DataPointFactory {
    /**
     * The parameter order matches the typed subclass constructors, so StringDataPoint::new and the
     * others fit it directly.
     */
    @FunctionalInterface
    private interface AtomicPointCreator<V> {
        AtomicPoint<V> create(
            V value,
            QualityCode quality,
            Instant timestamp,
            QualifiedPath source,
            @Nullable Instant snapshotTimestamp
        );
    }

    /**
     * The method is generic, so Java allows only a method reference such as NullDataPoint::new to
     * implement it, not a lambda.
     */
    @FunctionalInterface
    private interface NullPointCreator {
        <V> AtomicPoint<V> create(
            Class<V> valueClass,
            QualityCode quality,
            Instant timestamp,
            QualifiedPath source,
            @Nullable Instant snapshotTimestamp
        );
    }

    /**
     * Pairs a class with its creator so that a value typed only as Object is checked and cast
     * before the typed creator sees it.
     */
    private record TypedFactory<V>(Class<V> type, AtomicPointCreator<V> creator) {
        AtomicPoint<V> create(
            Object value,
            QualityCode quality,
            Instant timestamp,
            QualifiedPath source,
            Instant snapshotTimestamp
        ) {
            // The value is never null here, because createAtomicPoint handles null before any
            // lookup. Since lookup is by exact class, this check only fails if an entry were
            // registered under the wrong class.
            if (!type.isInstance(value)) {
                throw new IllegalArgumentException(
                    "Value type mismatch. Expected: " + type + ", Got: " + value.getClass()
                );
            }
            return creator.create(type.cast(value), quality, timestamp, source, snapshotTimestamp);
        }
    }

    // Map of supported types to their respective factories
    private static final Map<Class<?>, TypedFactory<?>> FACTORIES = new HashMap<>();
    /**
     * Every null-valued point goes through this creator, whatever its declared value class.
     */
    private static final NullPointCreator NULL_FACTORY = NullDataPoint::new;

    static {
        // The map is filled once, here, and only read afterwards. FACTORIES must stay declared
        // above this block so it exists before registration runs. Keys are exact classes: Integer
        // 5 maps to IntegerDataPoint, but a java.sql.Timestamp, being a subclass of Date, finds no
        // key.
        registerFactory(Boolean.class, BooleanDataPoint::new);
        registerFactory(Byte.class, ByteDataPoint::new);
        registerFactory(Short.class, ShortDataPoint::new);
        registerFactory(Integer.class, IntegerDataPoint::new);
        registerFactory(Long.class, LongDataPoint::new);
        registerFactory(Float.class, FloatDataPoint::new);
        registerFactory(Double.class, DoubleDataPoint::new);
        registerFactory(String.class, StringDataPoint::new);
        registerFactory(Date.class, DateDataPoint::new);
    }

    /**
     * The shared type parameter ties each creator to its class at compile time. Registering the
     * same class again replaces the earlier entry.
     */
    private static <V> void registerFactory(Class<V> type, AtomicPointCreator<V> creator) {
        FACTORIES.put(type, new TypedFactory<>(type, creator));
    }

    /**
     * All members are static, so no instances are made.
     */
    private DataPointFactory() {}

    /**
     * Creates an atomic point from a live Ignition QualifiedValue. For live data, there isn't
     * a snapshot timestamp.
     *
     * @param value the Ignition QualifiedValue
     * @param source the source identifier
     * @return an appropriate AtomicPoint implementation
     */
    public static <V> AtomicPoint<V> createAtomicPoint(QualifiedValue value, QualifiedPath source) {
        // V is only the caller's assertion. If it is wrong, a ClassCastException appears where the
        // caller uses the value, not here.
        @SuppressWarnings("unchecked")
        V objValue = (V) value.getValue();
        // No snapshot timestamp is set, because a live value is taken to be current.
        Instant timestamp = value.getTimestamp().toInstant();
        QualityCode quality = value.getQuality();

        return createAtomicPoint(objValue, quality, timestamp, source);
    }

    public static <V> AtomicPoint<V> createAtomicPoint(
        V value,
        QualifiedPath source
    ) {
        // Defaults to Good quality and the current time, with no snapshot timestamp.
        return createAtomicPoint(value, QualityCode.Good, Instant.now(), source);
    }

    public static <V> AtomicPoint<V> createAtomicPoint(
        V value,
        QualityCode quality,
        QualifiedPath source
    ) {
        return createAtomicPoint(value, quality, Instant.now(), source);
    }

    /**
     * Creates an atomic point from raw data values.
     *
     * <p>This method provides access to a few different methods of making atomic points.
     * One of the benefits of using the full signature is providing a "snapshot timestamp", or a recorded
     * timestamp for when the point in question was recorded into the system. An example of this might be if you're
     * backfilling some data into a historian after some sort of system outage, or maybe if some external system
     * is reporting that the information you're providing is a corrected version of a previous value.
     *
     * @param value the actual value
     * @param quality the value quality
     * @param timestamp the timestamp
     * @param source the source identifier
     * @return an appropriate AtomicPoint implementation
     */
    public static <V> AtomicPoint<V> createAtomicPoint(
        V value,
        QualityCode quality,
        Instant timestamp,
        QualifiedPath source
    ) {
        // A null snapshot means snapshotTimestamp() on the result is empty.
        return createAtomicPoint(value, quality, timestamp, source, null);
    }

    @SuppressWarnings("unchecked")
    public static <V> AtomicPoint<V> createAtomicPoint(
        V value,
        QualityCode quality,
        Instant timestamp,
        QualifiedPath source,
        @Nullable Instant snapshotTimestamp
    ) {
        // A null value gives a null point with no value class, so valueClass() is empty. By
        // contrast, createNullPoint(source) reports Object.class.
        if (value == null) {
            return createNullPoint(null, quality, timestamp, source, snapshotTimestamp);
        }

        // The lookup uses the exact runtime class. Any type not registered above, such as
        // BigDecimal or a Date subclass, ends in IllegalArgumentException.
        TypedFactory<?> factory = FACTORIES.get(value.getClass());

        return (AtomicPoint<V>) Optional.ofNullable(factory)
            .map(f -> f.create(value, quality, timestamp, source, snapshotTimestamp))
            .orElseThrow(() -> new IllegalArgumentException(
                "Unsupported data type: " + value.getClass()
            ));
    }

    // Convenience method for snapshot
    private static <V> AtomicPoint<V> createSnapshot(
        V value,
        QualityCode quality,
        Instant timestamp,
        QualifiedPath source,
        Instant snapshotTimestamp
    ) {
        // The copy goes through the full dispatcher, so it gets the same typed subclass as a
        // freshly created point.
        return createAtomicPoint(value, quality, timestamp, source, snapshotTimestamp);
    }

    /**
     * Creates the simplest possible null placeholder point.
     *
     * @param source the source identifier
     * @return a null-valued atomic point with Good quality and current timestamp
     */
    @SuppressWarnings("unchecked")
    public static <V> AtomicPoint<V> createNullPoint(
        QualifiedPath source
    ) {
        // Object.class is recorded as the value class, so valueClass() returns Object.class rather
        // than empty.
        return createNullPoint((Class<V>) Object.class, QualityCode.Good, Instant.now(), source);
    }

    /**
     * Creates a null placeholder point with the specified quality.
     *
     * @param source the source identifier
     * @param quality the quality code
     * @return a null-valued atomic point with current timestamp
     */
    @SuppressWarnings("unchecked")
    public static <V> AtomicPoint<V> createNullPoint(
        QualifiedPath source,
        QualityCode quality
    ) {
        return createNullPoint((Class<V>) Object.class, quality, Instant.now(), source);
    }

    /**
     * Creates a null placeholder point with the specified quality and timestamp.
     *
     * @param source the source identifier
     * @param quality the quality code
     * @param timestamp the timestamp
     * @return a null-valued atomic point
     */
    @SuppressWarnings("unchecked")
    public static <V> AtomicPoint<V> createNullPoint(
        QualifiedPath source,
        QualityCode quality,
        Instant timestamp
    ) {
        return createNullPoint((Class<V>) Object.class, quality, timestamp, source);
    }

    /**
     * Creates a null placeholder point with the specified quality and value class.
     *
     * @param valueClass the expected value class
     * @param quality the quality code
     * @param source the source identifier
     * @return a null-valued atomic point with current timestamp
     */
    public static <V> AtomicPoint<V> createNullPoint(
        Class<V> valueClass,
        QualityCode quality,
        QualifiedPath source
    ) {
        return createNullPoint(valueClass, quality, Instant.now(), source);
    }

    /**
     * Creates a null placeholder point with the specified quality, timestamp, and value class.
     *
     * @param valueClass the expected value class
     * @param quality the quality code
     * @param timestamp the timestamp
     * @param source the source identifier
     * @return a null-valued atomic point
     */
    public static <V> AtomicPoint<V> createNullPoint(
        Class<V> valueClass,
        QualityCode quality,
        Instant timestamp,
        QualifiedPath source
    ) {
        return createNullPoint(valueClass, quality, timestamp, source, null);
    }

    private static <V> AtomicPoint<V> createNullPoint(
        Class<V> valueClass,
        QualityCode quality,
        Instant timestamp,
        QualifiedPath source,
        @Nullable Instant snapshotTimestamp
    ) {
        // The value of a NullDataPoint is always null; only the class, quality and times vary.
        return NULL_FACTORY.create(valueClass, quality, timestamp, source, snapshotTimestamp);
    }

    /**
     * Creates an AggregatedDataPoint.
     *
     * @param dataPoint the data point to convert
     * @param aggregationType the aggregation operation
     * @return a new AggregatedDataPoint
     */
    public static <V, A extends AggregationType> AggregatedDataPoint<V, A> createAggregatedPoint(
        AtomicPoint<V> dataPoint,
        A aggregationType
    ) {
        // The atomic point's snapshot timestamp carries over to the aggregated point.
        return AggregatedDataPoint.from(dataPoint, aggregationType);
    }

    /**
     * Creates an AggregatedDataPoint from component parts.
     *
     * @param value the aggregated value
     * @param quality the value quality
     * @param timestamp the timestamp
     * @param source source identifier
     * @param aggregationType the aggregation operation
     * @return a new AggregatedDataPoint
     */
    public static <V, A extends AggregationType> AggregatedDataPoint<V, A> createAggregatedPoint(
        V value,
        QualityCode quality,
        Instant timestamp,
        QualifiedPath source,
        A aggregationType
    ) {
        // No snapshot timestamp is set. A null quality becomes Good and a null timestamp becomes
        // the build time.
        return AggregatedDataPoint.<V, A>builder(source, aggregationType)
            .value(value)
            .quality(quality)
            .timestamp(timestamp)
            .build();
    }

    /**
     * Converts a {@link DataPoint} to an {@link AtomicPoint} if it isn't already.
     * Only checks for explicit {@link AtomicPoint} implementations, not based on presence of aggregation information
     * (or lack thereof).
     *
     * @param dataPoint the DataPoint to convert
     * @return the same instance if it's already an AtomicPoint, otherwise a converted instance
     */
    public static <V> AtomicPoint<V> convertToAtomicPoint(DataPoint<V> dataPoint) {
        // An existing AtomicPoint is returned as it is, not copied.
        if (dataPoint instanceof AtomicPoint<V> atomicPoint) {
            return atomicPoint;
        }

        // Convert to atomic point
        V value = dataPoint.value();
        QualityCode quality = dataPoint.quality();
        Instant timestamp = dataPoint.timestamp();
        QualifiedPath source = dataPoint.source();
        // For an aggregated point the aggregation type is dropped. The value must be null or of a
        // registered type; otherwise IllegalArgumentException is thrown.
        @Nullable Instant snapshotTimestamp = dataPoint.snapshotTimestamp().orElse(null);

        return createAtomicPoint(value, quality, timestamp, source, snapshotTimestamp);
    }

    // Base implementation for all atomic points that perform null validation
    static abstract sealed class AtomicPointImpl<V> implements AtomicPoint<V>
        permits StringDataPoint, DoubleDataPoint, LongDataPoint, ShortDataPoint, IntegerDataPoint,
            FloatDataPoint, ByteDataPoint, BooleanDataPoint, DateDataPoint, NullDataPoint {

        /**
         * All fields are final and values are held by reference; a Date value is stored as passed,
         * not copied.
         */
        protected final QualityCode quality;
        protected final Instant timestamp;
        protected final QualifiedPath source;
        protected final @Nullable V value;
        protected final @Nullable Class<V> valueClass;
        protected final @Nullable Instant snapshotTimestamp;

        // Null point constructor
        protected AtomicPointImpl(
            QualityCode quality,
            Instant timestamp,
            QualifiedPath source,
            @Nullable Class<V> valueClass,
            @Nullable Instant snapshotTimestamp
        ) {
            // Applies the same defaults as the value constructor: Good quality, the current time,
            // and a required source.
            this.quality = Objects.requireNonNullElse(quality, QualityCode.Good);
            this.timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);
            this.source = Objects.requireNonNull(source, "source cannot be null");
            this.valueClass = valueClass;
            // A null point never holds a value, but it may still name an expected value class.
            this.value = null;
            this.snapshotTimestamp = snapshotTimestamp;
        }

        @SuppressWarnings("unchecked")
        protected AtomicPointImpl(
            @Nullable V value,
            QualityCode quality,
            Instant timestamp,
            QualifiedPath source,
            @Nullable Instant snapshotTimestamp
        ) {
            this.value = value;
            // The class comes from the value at construction, so valueClass() reflects the exact
            // subclass stored.
            this.valueClass = value == null ? null : (Class<V>) value.getClass();
            this.quality = Objects.requireNonNullElse(quality, QualityCode.Good);
            this.timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);
            this.source = Objects.requireNonNull(source, "source cannot be null");
            this.snapshotTimestamp = snapshotTimestamp;
        }

        @Override
        public @Nullable V value() {
            return value;
        }

        @Override
        public QualityCode quality() {
            return quality;
        }

        @Override
        public Instant timestamp() {
            return timestamp;
        }

        @Override
        public QualifiedPath source() {
            return source;
        }

        @Override
        public Optional<Class<V>> valueClass() {
            // Returns the stored class instead of deriving it from the value, so a null point can
            // still report a class.
            return Optional.ofNullable(valueClass);
        }

        @Override
        public Optional<Instant> snapshotTimestamp() {
            return Optional.ofNullable(snapshotTimestamp);
        }

        /**
         * The parameter named timestamp is the new snapshot time; this.timestamp keeps the
         * effective time unchanged.
         */
        @Override
        public AtomicPoint<V> withSnapshot(Instant timestamp) {
            if (value == null) {
                return createNullPoint(valueClass, quality, this.timestamp, source, timestamp);
            }
            return createSnapshot(value, quality, this.timestamp, source, timestamp);
        }

        @Override
        public String toString() {
            // The label is the same for every subclass, so the type shows only through value and
            // valueClass.
            return "AtomicPointImpl{" +
                "quality=" + quality +
                ", timestamp=" + timestamp +
                ", source=" + source +
                ", value=" + value +
                ", valueClass=" + valueClass +
                ", snapshotTimestamp=" + snapshotTimestamp +
                '}';
        }
    }

    // Type-specific implementations, one per supported value type

    private static final class StringDataPoint extends AtomicPointImpl<String> {
        /**
         * Each subclass only fixes V; all state and behaviour live in AtomicPointImpl.
         */
        private StringDataPoint(String value, QualityCode quality, Instant timestamp, QualifiedPath source, Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class DoubleDataPoint extends AtomicPointImpl<Double> {
        private DoubleDataPoint(Double value, QualityCode quality, Instant timestamp, QualifiedPath source, @Nullable Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class LongDataPoint extends AtomicPointImpl<Long> {
        private LongDataPoint(Long value, QualityCode quality, Instant timestamp, QualifiedPath source, @Nullable Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class ShortDataPoint extends AtomicPointImpl<Short> {
        private ShortDataPoint(Short value, QualityCode quality, Instant timestamp, QualifiedPath source, @Nullable Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class IntegerDataPoint extends AtomicPointImpl<Integer> {
        private IntegerDataPoint(Integer value, QualityCode quality, Instant timestamp, QualifiedPath source, @Nullable Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class FloatDataPoint extends AtomicPointImpl<Float> {
        private FloatDataPoint(Float value, QualityCode quality, Instant timestamp, QualifiedPath source, @Nullable Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class ByteDataPoint extends AtomicPointImpl<Byte> {
        private ByteDataPoint(Byte value, QualityCode quality, Instant timestamp, QualifiedPath source, @Nullable Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class BooleanDataPoint extends AtomicPointImpl<Boolean> {
        private BooleanDataPoint(Boolean value, QualityCode quality, Instant timestamp, QualifiedPath source, @Nullable Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class DateDataPoint extends AtomicPointImpl<Date> {
        private DateDataPoint(Date value, QualityCode quality, Instant timestamp, QualifiedPath source, @Nullable Instant snapshotTimestamp) {
            super(value, quality, timestamp, source, snapshotTimestamp);
        }
    }

    private static final class NullDataPoint<V> extends AtomicPointImpl<V> {
        private NullDataPoint(
            @Nullable Class<V> valueClass,
            QualityCode quality,
            Instant timestamp,
            QualifiedPath source,
            @Nullable Instant snapshotTimestamp
        ) {
            // The arguments follow the null-point constructor's order, with quality first. The two
            // super constructors are told apart by that parameter order.
            super(quality, timestamp, source, valueClass, snapshotTimestamp);
        }
    }
}
