// Stand-in for the host platform: a tag value as it is stored to history.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.model.TagPath;

public interface HistoricalTagValue extends QualifiedValue {

    TagPath getSource();

    DataTypeClass getTypeClass();

    InterpolationMode getInterpolationMode();

    TimestampSource getTimestampSource();
}
