// Stand-in for the host platform: the tag properties that configure history.
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.List;

/**
 * Declares the history properties with their defaults; register adds all fourteen in VALUES to a
 * model, registerTagGroupProps only the four age properties.
 */
public final class TagHistoryProps {

    /**
     * The directory keys these by their string names, so JSON must use names such as
     * historyTagGroup and historyIncludeMetadata, not the field names.
     */
    public static final Property<Boolean> HistoryEnabled = new BasicProperty<>("historyEnabled", Boolean.class, false);
    public static final Property<String> HistoryProvider = new BasicProperty<>("historyProvider", String.class, "");
    public static final Property<SampleMode> HistorySampleMode = new BasicProperty<>("historySampleMode", SampleMode.class, SampleMode.OnChange);
    public static final Property<Integer> HistorySampleRate = new BasicProperty<>("historySampleRate", Integer.class, 10);
    public static final Property<TimeUnits> HistorySampleRateUnits = new BasicProperty<>("historySampleRateUnits", TimeUnits.class, TimeUnits.SEC);
    public static final Property<String> HistoricalTagGroup = new BasicProperty<>("historyTagGroup", String.class, "");
    public static final Property<Double> HistoricalDeadband = new BasicProperty<>("historicalDeadband", Double.class, 0.0);
    public static final Property<DeadbandMode> HistoricalDeadbandMode = new BasicProperty<>("historicalDeadbandMode", DeadbandMode.class, DeadbandMode.Absolute);
    public static final Property<InterpolationMode> HistoricalDeadbandStyle =
        new BasicProperty<>("historicalDeadbandStyle", InterpolationMode.class, InterpolationMode.Auto);
    public static final Property<Integer> HistoryMaxAge = new BasicProperty<>("historyMaxAge", Integer.class, 0);
    public static final Property<TimeUnits> HistoryMaxAgeUnits = new BasicProperty<>("historyMaxAgeUnits", TimeUnits.class, TimeUnits.HOUR);
    public static final Property<Integer> HistoryTimeDeadband = new BasicProperty<>("historyTimeDeadband", Integer.class, 0);
    public static final Property<TimeUnits> HistoryTimeDeadbandUnits = new BasicProperty<>("historyTimeDeadbandUnits", TimeUnits.class, TimeUnits.SEC);
    public static final Property<Boolean> IncludeMetadata = new BasicProperty<>("historyIncludeMetadata", Boolean.class, true);

    /**
     * The properties that set a tag's minimum and maximum time between samples.
     */
    public static final List<Property<?>> AGE_PROPERTIES =
        List.of(HistoryMaxAge, HistoryMaxAgeUnits, HistoryTimeDeadband, HistoryTimeDeadbandUnits);

    public static final List<Property<?>> VALUES = List.of(HistoryEnabled, HistoryProvider, HistorySampleMode,
        HistorySampleRate, HistorySampleRateUnits, HistoricalTagGroup, HistoricalDeadband, HistoricalDeadbandMode,
        HistoricalDeadbandStyle, HistoryMaxAge, HistoryMaxAgeUnits, HistoryTimeDeadband, HistoryTimeDeadbandUnits,
        IncludeMetadata);

    private TagHistoryProps() {
    }

    /**
     * Adds the history properties to a tag's configuration model.
     */
    public static void register(MutableConfigurationPropertyModel model) {
        VALUES.forEach(model::addProperty);
    }

    /**
     * Adds the properties a tag group sets for the history of its tags (the sampling ages).
     */
    public static void registerTagGroupProps(MutableConfigurationPropertyModel model) {
        AGE_PROPERTIES.forEach(model::addProperty);
    }
}
