package com.garvozo.historian.common.model;

import com.google.common.collect.ImmutableBiMap;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.Map;
import java.util.Optional;

/**
 * Defines standard historian query property constants.
 * These properties control how historical data is retrieved and processed.
 */
public final class HistorianProperties {
    /** The category name for historian properties */
    public static final String CATEGORY = "historian";

    // Boolean flag properties
    /** Whether the data is interpolated */
    public static final Property<Boolean> IS_INTERPOLATED =
        createProperty("isInterpolated", Boolean.class, false);

    /** Whether the data is provisional */
    public static final Property<Boolean> IS_PROVISIONAL =
        createProperty("isProvisional", Boolean.class, false);

    /** Time range for historical queries */
    public static final Property<TimeRange> TIME_RANGE =
        createProperty("timeRange", TimeRange.class, null);

    // Query optimization flags
    /** Skip seed values in queries */
    public static final Property<Boolean> NO_SEED_VALUES =
        createProperty("noSeedValues", Boolean.class, false);

    /** Skip caching for queries */
    public static final Property<Boolean> NO_CACHE =
        createProperty("noCache", Boolean.class, false);

    /** Skip SCE validation */
    public static final Property<Boolean> NO_SCE_VALIDATION =
        createProperty("noSceValidation", Boolean.class, false);

    /** Skip interpolation */
    public static final Property<Boolean> NO_INTERPOLATION =
        createProperty("noInterpolation", Boolean.class, false);

    /** Include bounding values */
    public static final Property<Boolean> YES_BOUND_VALUES =
        createProperty("yesBoundValues", Boolean.class, false);

    /** Exclude bounding values */
    public static final Property<Boolean> NO_BOUND_VALUES =
        createProperty("noBoundValues", Boolean.class, false);

    /** Ignore bad quality values */
    public static final Property<Boolean> IGNORE_BAD_QUALITY =
        createProperty("ignoreBadQuality", Boolean.class, false);

    /** Skip preprocessed data */
    public static final Property<Boolean> NO_PREPROCESSED_DATA =
        createProperty("noPreprocessedData", Boolean.class, false);

    /** Use only native aggregates */
    public static final Property<Boolean> NATIVE_AGGREGATES_ONLY =
        createProperty("nativeAggregatesOnly", Boolean.class, false);

    // Data type and quality properties
    /** The data type for queries */
    public static final Property<DataType> DATA_TYPE =
        createProperty("dataType", DataType.class, null);

    /** The quality code for queries */
    public static final Property<QualityCode> QUALITY_CODE =
        createProperty("qualityCode", QualityCode.class, QualityCode.Good);

    /** Maps a property name to a matching legacy flag, if applicable. */
    public static Optional<Integer> getMatchingLegacyFlag(String propertyName) {
        return LegacyHistoryFlags.fromPropertyName(propertyName);
    }

    /** Retrieves the property that matches the given legacy flag, if any. */
    public static <T> Optional<Property<T>> getMatchingPropertyFromLegacyFlag(int legacyFlag) {
        return LegacyHistoryFlags.fromLegacyFlag(legacyFlag);
    }

    /**
     * Helper method to create properties with consistent configuration
     */
    private static <T> DescriptiveProperty<T> createProperty(
        String name,
        Class<T> clazz,
        T defaultVal
    ) {
        // All keys come from the name. For example, "noCache" gives "historian.prop.noCache" and
        // "historian.description.noCache", and every property shares the category key
        // "historian.category.historian".
        return new BasicDescriptiveProperty<T>(
            name,                              // name
            propertyKey(name),                 // key
            categoryKey(),                     // category
            descriptionKey(name),              // description
            clazz,                            // type
            defaultVal                        // defaultVal
        );
    }

    /**
     * Generates a property translation key
     */
    private static String propertyKey(String property) {
        return "historian.prop." + property;
    }

    /**
     * Generates the category translation key
     */
    private static String categoryKey() {
        return "historian.category." + CATEGORY;
    }

    /**
     * Generates a description translation key
     */
    private static String descriptionKey(String property) {
        return "historian.description." + property;
    }

    /**
     * The map lives in this nested holder, so it is built on first use, after the outer constants
     * are set. Declared above those constants in the outer class, it would see nulls and fail to
     * build.
     */
    private static class LegacyHistoryFlags {

        /**
         * Guava's bimap rejects duplicate keys, duplicate values and nulls when built, so every
         * flag value must be unique and every property non-null. Each value is one distinct bit.
         * Only the boolean properties have a legacy flag; time range, data type and quality code
         * map to nothing.
         */
        private static final ImmutableBiMap<Property<Boolean>, Integer> PROP_TO_LEGACY_FLAG =
            ImmutableBiMap.<Property<Boolean>, Integer>builder()
                .put(NO_SEED_VALUES, 0x1)
                .put(NO_CACHE, 0x02)
                .put(NO_SCE_VALIDATION, 0x04)
                .put(NO_INTERPOLATION, 0x08)
                .put(YES_BOUND_VALUES, 0x10)
                .put(NO_BOUND_VALUES, 0x20)
                .put(IGNORE_BAD_QUALITY, 0x40)
                .put(NO_PREPROCESSED_DATA, 0x80)
                .put(NATIVE_AGGREGATES_ONLY, 0x100)
                .build();

        public static Optional<Integer> fromPropertyName(String propName) {
            // Names match without regard to case, so "NOCACHE" finds the flag for noCache. A null
            // or unknown name gives an empty result.
            return PROP_TO_LEGACY_FLAG.entrySet().stream()
                .filter(entry -> entry.getKey().getName().equalsIgnoreCase(propName))
                .findFirst()
                .map(Map.Entry::getValue);
        }

        @SuppressWarnings("unchecked")
        public static <T> Optional<Property<T>> fromLegacyFlag(int flag) {
            // Only single-flag values match exactly, so a combined mask such as 0x03 gives empty.
            // Every stored property is boolean. A caller asking for another type still compiles,
            // but fails once the value is used as that type.
            return Optional.ofNullable(
                (Property<T>) (Property<?>) PROP_TO_LEGACY_FLAG.inverse().get(flag)
            );
        }
    }

}
