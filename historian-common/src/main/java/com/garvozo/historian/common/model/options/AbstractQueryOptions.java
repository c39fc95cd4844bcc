package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.QueryablePointType;
import com.garvozo.historian.common.model.data.TemporalPointType;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.MutablePropertyValueSource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A base class for implementations of {@link QueryOptions}. It sets up common fields and builder behavior.
 * <p>
 * {@link #getQueryKeys()}, {@link #getTimeRange()}, {@link #getReturnSize()}, and {@link #getExtendedProperties()}
 * are implemented here for all subclasses; subclasses may override them.
 *
 * @param <K> The concrete subtype of {@link QueryKey} that needs to be used for this query.
 * @param <T> The temporal point type that should be returned by this query, likely paired with a matching
 *            QueryablePointType.
 */
public abstract class AbstractQueryOptions<K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>>
        implements QueryOptions<K, T> {

    protected final List<K> queryKeys;
    protected final PropertySet extendedProperties;
    protected final @Nullable TimeRange timeRange;
    protected final @Nullable Integer returnSize;

    /**
     * Creates the options from the values configured on the given builder. Implementors should provide a concrete
     * subtype of {@link BaseBuilder}, passing themselves back to {@link BaseBuilder} as its {@link BaseBuilder#self()}
     * type.
     *
     * @param builder the builder holding the configured values.
     * @param <B> the concrete subtype of {@link BaseBuilder} used for building the query.
     * @throws IllegalArgumentException if no query keys were added, or if an end time was set without a start time
     *                                  or range.
     */
    protected <B extends BaseBuilder<K, T, B>> AbstractQueryOptions(BaseBuilder<K, T, B> builder) {
        // The key check runs before the time range is resolved. A builder with no keys therefore
        // fails on keys even when its times are also invalid.
        if (builder.queryKeys.isEmpty()) {
            throw new IllegalArgumentException("Query keys cannot be empty");
        }

        // Resolves start/end/range into a single optional time range.
        timeRange = builder.calculateTimeRange();
        returnSize = builder.returnSize;
        queryKeys = new ArrayList<>(builder.queryKeys);
        // The builder leaves this null until a property is added. Substituting PropertySet.EMPTY
        // means getExtendedProperties() never returns null.
        extendedProperties = builder.extendedProperties == null
            ? PropertySet.EMPTY
            : new BasicPropertySet(builder.extendedProperties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<K> getQueryKeys() {
        return queryKeys;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<TimeRange> getTimeRange() {
        // Empty when the builder had neither a start nor an end time. A range set on its own is
        // dropped.
        return Optional.ofNullable(timeRange);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Integer> getReturnSize() {
        // Empty unless a return size was set on the builder. AggregatedQueryOptions overrides this
        // to always report its window count.
        return Optional.ofNullable(returnSize);
    }

    @Override
    public String toString() {
        return "AbstractQueryOptions{" +
            "queryKeys=" + queryKeys +
            ", extendedProperties=" + extendedProperties +
            ", timeRange=" + timeRange +
            ", returnSize=" + returnSize +
            '}';
    }

    /**
     * Gets the {@link PropertySet} containing all source-specific configuration exposed on this {@link QueryOptions}.
     * If none was set, an empty {@link PropertySet} is returned.
     *
     * @return the {@link PropertySet} containing all source-specific configuration exposed on this
     * {@link QueryOptions}.
     */
    public PropertySet getExtendedProperties() {
        return extendedProperties;
    }

    /**
     * Convenience function for typed retrieval of a single source-specific parameter from this {@link QueryOptions}.
     *
     * @param property the property defining the parameter.
     * @param <V> the type of the value of the desired property.
     * @return an {@link Optional} with its value set to the value of the desired property, if it has been set.
     */
    public <V> Optional<V> getExtendedPropertyValue(Property<V> property) {
        // Gives an empty Optional when the property has no value in the set, including when no
        // properties were added at all.
        return Optional.ofNullable(extendedProperties.get(property));
    }

    /**
     * A base builder implementation that handles the common collections (query keys, extended properties)
     * and time filters (start/end/range/include settings, calculated time range).
     * <p>
     * Subtypes must implement {@link #build()}, and correctly specify the {@link QueryOptions} implementation type and
     * {@link BaseBuilder} type, as well as provide an implementation of {@link #self()}, but no other methods are
     * required for concrete implementations - inherited fluent methods will still work.
     *
     * @param <K> the concrete subtype of {@link QueryKey} that needs to be used for this query, copied from the
     *            containing {@link AbstractQueryOptions}.
     * @param <T> The temporal point type that should be returned by this query, likely paired with a matching
     *            QueryablePointType. Copied from the containing {@link AbstractQueryOptions}.
     * @param <B> the concrete subtype of {@link BaseBuilder} that needs to be used for building a query. Has no direct
     *            copy in the parent {@link AbstractQueryOptions}.
     */
    public abstract static class BaseBuilder<K extends QueryKey<T>, T extends TemporalPointType & QueryablePointType<T>,
        B extends BaseBuilder<K, T, B>> {

        private final List<K> queryKeys = new ArrayList<>();
        /**
         * startTime, endTime and range stay null until set. calculateTimeRange() decides which
         * combination is used.
         */
        private Instant startTime;
        private Instant endTime;
        private Duration range;
        /**
         * Defaults to false, so bounds are excluded unless includeBounds() is called. The flag
         * applies to every branch of calculateTimeRange().
         */
        private boolean includeBounds;
        private @Nullable PropertySet extendedProperties;

        protected @Nullable Integer returnSize;

        protected BaseBuilder() {
        }

        /**
         * Initialize this builder with the fields set on an existing {@link AbstractQueryOptions}.
         * @param options the options that should be copied into this builder.
         */
        @SuppressWarnings("unchecked")
        protected BaseBuilder(AbstractQueryOptions<K, T> options) {
            // Keys are copied into this builder's own list, so edits here leave the source
            // options' list untouched.
            this.queryKeys.addAll(options.queryKeys);
            this.returnSize = options.returnSize;
            // An empty source set leaves the field null, so an unchanged copy builds with
            // PropertySet.EMPTY again. Otherwise the values go into a new BasicPropertySet, so
            // later additions do not touch the source options.
            if (options.extendedProperties.getCount() > 0) {
                this.extendedProperties = new BasicPropertySet();
                options.extendedProperties.forEach(((MutablePropertyValueSource) this.extendedProperties)::set);
            }
            // Only the resolved start and end are copied, never a range. Because both times are
            // set, a range added on this builder is ignored until endTime(null) clears the end. If
            // the source's end came from Instant.now(), it is now a fixed instant.
            TimeRange timeRange = options.timeRange;
            if (timeRange != null) {
                this.startTime = timeRange.startTime();
                this.endTime = timeRange.endTime();
                this.includeBounds = timeRange.includeBounds();
            }
        }

        /**
         * Includes the bounds of the query's time range in the returned results.
         * @return the current builder, for chaining.
         */
        public B includeBounds() {
            includeBounds = true;
            return self();
        }

        /**
         * Excludes the bounds of the query's time range from the returned results.
         * @return the current builder, for chaining.
         */
        public B excludeBounds() {
            includeBounds = false;
            return self();
        }

        /**
         * Sets the start time of the query.
         * @param startTime the start time of the query.
         * @return the current builder, for chaining.
         */
        public B startTime(@Nullable Instant startTime) {
            this.startTime = startTime;
            return self();
        }

        /**
         * Sets the start time of the query.
         * @param startTime the start time of the query, in milliseconds since the epoch.
         * @return the current builder, for chaining.
         */
        public B startTime(long startTime) {
            // The long overloads always set a value. Use the Instant overload with null to clear
            // the time.
            this.startTime = Instant.ofEpochMilli(startTime);
            return self();
        }

        /**
         * Sets the end time of the query.
         *
         * @param endTime the end time of the query.
         * @return the current builder, for chaining.
         */
        public B endTime(@Nullable Instant endTime) {
            this.endTime = endTime;
            return self();
        }

        /**
         * Sets the end time of the query.
         * @param endTime the end time of the query, in milliseconds since the epoch.
         * @return the current builder, for chaining.
         */
        public B endTime(long endTime) {
            this.endTime = Instant.ofEpochMilli(endTime);
            return self();
        }

        /**
         * The range of the query, as an alternative to manually specifying the end time. Can be used in conjunction
         * with {@link #rangeMinutes(int)} and {@link #rangeSeconds(int)} to fine-tune the range.
         * @param hours how many hours to add to the range.
         * @return the current builder with an updated range, for chaining.
         */
        public B rangeHours(int hours) {
            // Ranges accumulate across calls. For example, rangeHours(1).rangeMinutes(30) gives 90
            // minutes, and calling rangeHours(1) twice gives 2 hours. Negative arguments shorten
            // the range.
            range = (range == null ? Duration.ZERO : range).plusHours(hours);
            return self();
        }

        /**
         * The range of the query, as an alternative to manually specifying the end time. Can be used in conjunction
         * with {@link #rangeSeconds(int)} and {@link #rangeHours(int)} to fine-tune the range.
         * @param minutes how many minutes to add to the range.
         * @return the current builder with an updated range, for chaining.
         */
        public B rangeMinutes(int minutes) {
            range = (range == null ? Duration.ZERO : range).plusMinutes(minutes);
            return self();
        }

        /**
         * The range of the query, as an alternative to manually specifying the end time. Can be used in conjunction
         * with {@link #rangeHours(int)} and {@link #rangeMinutes(int)} to fine-tune the range.
         * @param seconds how many seconds to add to the range.
         * @return the current builder with an updated range, for chaining.
         */
        public B rangeSeconds(int seconds) {
            range = (range == null ? Duration.ZERO : range).plusSeconds(seconds);
            return self();
        }

        /**
         * Sets the return size of the query.
         *
         * @param returnSize the maximum expected size of the values returned by the configured {@link QueryOptions}.
         * @return the current builder, for chaining.
         */
        public B returnSize(@Nullable Integer returnSize) {
            // AggregatedQueryOptions uses this only to derive a window when none was set. Its
            // built options report the window count instead.
            this.returnSize = returnSize;
            return self();
        }

        /**
         * Specifies a source-specific parameter to apply to this query. Whether and how the parameter is interpreted
         * is up to the source historian.
         *
         * @param property the parameter to set.
         * @param value the value to give the provided parameter.
         * @return the resulting builder, for chaining.
         * @param <V> the type of property that can be set. Used to ensure type consistency.
         */
        public <V> B addPropertyValue(Property<V> property, V value) {
            // The set is created lazily, so a builder with no properties keeps the field null and
            // builds with PropertySet.EMPTY.
            if (extendedProperties == null) {
                extendedProperties = new BasicPropertySet();
            }
            extendedProperties.set(PropertyValue.of(property, value));
            return self();
        }

        /**
         * A variant of {@link #addPropertyValue(Property, Object)} that accepts a set of properties.
         * @param properties the set of properties that should be added to this query.
         * @return the resulting builder, for chaining.
         */
        public B addPropertyValues(PropertySet properties) {
            // Returning early on an empty set keeps the field null rather than creating an empty
            // set.
            if (properties.getCount() == 0) {
                return self();
            }
            if (extendedProperties == null) {
                extendedProperties = new BasicPropertySet();
            }
            properties.forEach(((MutablePropertyValueSource) extendedProperties)::set);
            return self();
        }

        /**
         * Adds a single {@link QueryKey} to this {@link QueryOptions}. The implementing type of the {@link QueryKey}
         * must match the implementing type used by the resulting {@link QueryOptions}.
         *
         * @param key the key to add to this {@link QueryOptions}.
         * @return the resulting builder, for chaining.
         */
        public B addQueryKey(K key) {
            // Duplicate keys are not checked. Keys keep the order in which they were added.
            queryKeys.add(key);
            return self();
        }

        /**
         * A variant of {@link #addQueryKey(QueryKey)} that accepts a collection of keys to add to this query.
         *
         * @param keys the keys to add to this {@link QueryOptions}.
         * @return the resulting builder, for chaining.
         */
        public B addQueryKeys(Collection<K> keys) {
            // ArrayList.addAll throws NullPointerException when given a null collection.
            queryKeys.addAll(keys);
            return self();
        }

        /**
         * Clears all currently added {@link QueryKey QueryKeys} from this builder.
         *
         * @return the current builder, for chaining.
         */
        public B clearQueryKeys() {
            // Leaving the list empty makes build() throw IllegalArgumentException unless keys are
            // added again.
            queryKeys.clear();
            return self();
        }

        /**
         * Backs the "return this" pattern used in subclasses, but already typed properly to contain any subclass-
         * specific extensions a subtype of base builder may have.
         *
         * @return {@code this}, but as a type that matches the related {@link QueryOptions} implementation.
         */
        protected abstract B self();

        /**
         * Build an instance of the corresponding {@link QueryOptions} implementation, using this builder's configured
         * arguments.
         *
         * @return the built {@link QueryOptions}.
         */
        public abstract AbstractQueryOptions<K, T> build();

        /**
         * Precedence is start+end, then start+range, then end+range, then start alone with the end
         * at the current time. For example, a start of 10:00 with rangeHours(2) gives 10:00–12:00.
         * An end of 12:00 with rangeMinutes(30) gives 11:30–12:00. A range is ignored whenever
         * both times are set.
         */
        protected @Nullable TimeRange calculateTimeRange() {
            if (startTime != null && endTime != null) {
                return new TimeRange(startTime, endTime, includeBounds);
            }
            else if (startTime != null && range != null) {
                return new TimeRange(startTime, startTime.plus(range), includeBounds);
            }
            else if (endTime != null && range != null) {
                return new TimeRange(endTime.minus(range), endTime, includeBounds);
            }
            else if (startTime != null) {
                // Instant.now() is read on every call, so two calls on the same builder can return
                // different end times.
                return new TimeRange(startTime, Instant.now(), includeBounds);
            }
            else if (endTime != null) {
                // An end time alone cannot be resolved without a range.
                throw new IllegalArgumentException("End time cannot be set without start time or range");
            }

            // Neither time set means no range, even if a range duration was configured.
            return null;
        }
    }
}
