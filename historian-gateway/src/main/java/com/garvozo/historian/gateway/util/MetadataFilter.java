/*
 * Decides which tag properties count as historian metadata. A property passes if it is in a fixed
 * allow-list, or if its name resolves in neither the tag property directory nor the well-known
 * alarm property directory. The constructor is private, so callers share the single instance from
 * getInstance.
 */
package com.garvozo.historian.gateway.util;

import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.search.AbstractFilter;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.Set;

public final class MetadataFilter extends AbstractFilter<Property<?>> {
    private static final MetadataFilter INSTANCE = new MetadataFilter();

    public static final Set<Property<?>> ALLOWED_PROPS = Set.of(
        TagHistoryProps.HistoricalDeadbandStyle,
        WellKnownTagProps.DataType,
        WellKnownTagProps.TagType,
        WellKnownTagProps.TypeId,
        WellKnownTagProps.EngHigh,
        WellKnownTagProps.EngLow,
        WellKnownTagProps.EngUnit,
        WellKnownTagProps.EngLimitMode,
        WellKnownTagProps.FormatString,
        WellKnownTagProps.Deadband,
        WellKnownTagProps.DeadbandMode,
        WellKnownTagProps.ScaleMode,
        WellKnownTagProps.ScaledLow,
        WellKnownTagProps.ScaledHigh,
        WellKnownTagProps.ScaleFactor,
        WellKnownTagProps.RawHigh,
        WellKnownTagProps.RawLow,
        WellKnownTagProps.ClampMode,
        WellKnownTagProps.Tooltip,
        WellKnownTagProps.Documentation
    );

    private MetadataFilter() {}

    @Override
    public boolean passes(Property<?> value) {
        // Allow-listed properties pass first, even though the directories below would recognize
        // them and reject them.
        if (ALLOWED_PROPS.contains(value)) {
            return true;
        }

        // Any other property passes only when both lookups miss. A known tag or alarm property
        // outside the allow-list is therefore dropped, while a name neither directory resolves is
        // kept.
        return TagPropertyDirectory.getInstance().resolve(value.getName()) == null &&
               WellKnownAlarmPropertyDirectory.get(value.getName()) == null;
    }

    public static MetadataFilter getInstance() {
        return INSTANCE;
    }
}
