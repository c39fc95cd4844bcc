// Stand-in for the host platform: the plain qualified value.
package com.garvozo.ignition.common.model.values;

import java.util.Date;
import java.util.Objects;

public class BasicQualifiedValue implements QualifiedValue {

    private final Object value;
    private QualityCode quality;
    private final Date timestamp;

    public BasicQualifiedValue(Object value) {
        this(value, QualityCode.Good, new Date());
    }

    public BasicQualifiedValue(Object value, QualityCode quality) {
        this(value, quality, new Date());
    }

    /**
     * The value and quality of the given one, stamped now.
     */
    public static BasicQualifiedValue updateTimestamp(QualifiedValue value) {
        return new BasicQualifiedValue(value.getValue(), value.getQuality(), new Date());
    }

    /**
     * The value with Good quality, stamped now.
     */
    public static BasicQualifiedValue fromObject(Object value) {
        return new BasicQualifiedValue(value);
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

    public void setQuality(QualityCode quality) {
        this.quality = quality;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return equals(o, true);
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
