// Stand-in for the host platform: the standard tag properties.
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;

/**
 * Declares standard tag properties, some without a default; HistoryProvider is the same object as
 * in TagHistoryProps, so the directory indexes one property under that name.
 */
public final class WellKnownTagProps {

    /**
     * The field named DataType hides the type inside this class, so its default needs the full
     * class name.
     */
    public static final Property<DataType> DataType = new BasicProperty<>("dataType", DataType.class, com.garvozo.ignition.common.sqltags.model.types.DataType.Int4);
    public static final Property<String> Path = new BasicProperty<>("path", String.class);
    public static final Property<String> TagType = new BasicProperty<>("tagType", String.class, "AtomicTag");
    public static final Property<String> TypeId = new BasicProperty<>("typeId", String.class);
    public static final Property<Double> EngHigh = new BasicProperty<>("engHigh", Double.class, 100.0);
    public static final Property<Double> EngLow = new BasicProperty<>("engLow", Double.class, 0.0);
    public static final Property<String> EngUnit = new BasicProperty<>("engUnit", String.class);
    public static final Property<String> EngLimitMode = new BasicProperty<>("engLimitMode", String.class, "No_Clamp");
    public static final Property<String> FormatString = new BasicProperty<>("formatString", String.class, "#,##0.##");
    public static final Property<Double> Deadband = new BasicProperty<>("deadband", Double.class, 0.0);
    public static final Property<DeadbandMode> DeadbandMode = new BasicProperty<>("deadbandMode", DeadbandMode.class, com.garvozo.ignition.common.sqltags.model.types.DeadbandMode.Absolute);
    public static final Property<String> ScaleMode = new BasicProperty<>("scaleMode", String.class, "Off");
    public static final Property<Double> ScaledLow = new BasicProperty<>("scaledLow", Double.class, 0.0);
    public static final Property<Double> ScaledHigh = new BasicProperty<>("scaledHigh", Double.class, 100.0);
    public static final Property<Double> ScaleFactor = new BasicProperty<>("scaleFactor", Double.class, 1.0);
    public static final Property<Double> RawHigh = new BasicProperty<>("rawHigh", Double.class, 100.0);
    public static final Property<Double> RawLow = new BasicProperty<>("rawLow", Double.class, 0.0);
    public static final Property<String> ClampMode = new BasicProperty<>("clampMode", String.class, "No_Clamp");
    public static final Property<String> Tooltip = new BasicProperty<>("tooltip", String.class);
    public static final Property<String> Documentation = new BasicProperty<>("documentation", String.class);
    public static final Property<String> HistoryProvider = TagHistoryProps.HistoryProvider;

    private WellKnownTagProps() {
    }
}
