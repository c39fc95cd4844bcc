// Stand-in for the host platform: a historical tag value packed with its path and type.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.Date;

public class PackedHistoricalQualifiedValue implements HistoricalTagValue, TagHistoryData {

    public static final PersistentFlavor<PackedHistoricalQualifiedValue> FLAVOR =
        new PersistentFlavor<>("packed-historical-value", PackedHistoricalQualifiedValue.class);

    private final TagPath source;
    private final DataTypeClass typeClass;
    private final InterpolationMode interpolationMode;
    private final TimestampSource timestampSource;
    private final QualifiedValue value;

    public PackedHistoricalQualifiedValue(TagPath source, DataTypeClass typeClass, InterpolationMode interpolationMode,
                                          TimestampSource timestampSource, QualifiedValue value) {
        this.source = source;
        this.typeClass = typeClass;
        this.interpolationMode = interpolationMode;
        this.timestampSource = timestampSource;
        this.value = value;
    }

    @Override
    public TagPath getSource() {
        return source;
    }

    @Override
    public DataTypeClass getTypeClass() {
        return typeClass;
    }

    @Override
    public InterpolationMode getInterpolationMode() {
        return interpolationMode;
    }

    @Override
    public TimestampSource getTimestampSource() {
        return timestampSource;
    }

    @Override
    public Object getValue() {
        return value.getValue();
    }

    @Override
    public QualityCode getQuality() {
        return value.getQuality();
    }

    @Override
    public Date getTimestamp() {
        return value.getTimestamp();
    }

    @Override
    public PersistentFlavor<?> getFlavor() {
        return FLAVOR;
    }

    @Override
    public String toString() {
        return source + "=" + value;
    }

    @Override
    public int getDataCount() {
        return 1;
    }
}
