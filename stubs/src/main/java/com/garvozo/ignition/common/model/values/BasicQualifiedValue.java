// Stand-in for the host platform: the plain qualified value.
package com.garvozo.ignition.common.model.values;

import java.util.Date;
import java.util.Objects;

public class BasicQualifiedValue implements QualifiedValue {

    private final Object value;
    private final QualityCode quality;
    private final Date timestamp;

    public BasicQualifiedValue(Object value) {
        this(value, QualityCode.Good, new Date());
    }

    public BasicQualifiedValue(Object value, QualityCode quality, Date timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedValue other && Objects.equals(value, other.getValue())
            && Objects.equals(quality, other.getQuality()) && Objects.equals(timestamp, other.getTimestamp());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, quality, timestamp);
    }

    @Override
    public String toString() {
        return "[" + value + ", " + quality + ", " + timestamp + "]";
    }
}
