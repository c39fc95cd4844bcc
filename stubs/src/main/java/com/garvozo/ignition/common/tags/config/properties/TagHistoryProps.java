// Stand-in for the host platform: the tag properties that configure history.
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;

public final class TagHistoryProps {

    public static final Property<InterpolationMode> HistoricalDeadbandStyle =
        new BasicProperty<>("historicalDeadbandStyle", InterpolationMode.class, InterpolationMode.Auto);

    private TagHistoryProps() {
    }
}
