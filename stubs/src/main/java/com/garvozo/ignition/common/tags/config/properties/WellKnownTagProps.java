// Stand-in for the host platform: the standard tag properties.
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

public final class WellKnownTagProps {

    public static final Property<DataType> DataType = new BasicProperty<>("dataType", DataType.class, com.garvozo.ignition.common.sqltags.model.types.DataType.Int4);

    private WellKnownTagProps() {
    }
}
