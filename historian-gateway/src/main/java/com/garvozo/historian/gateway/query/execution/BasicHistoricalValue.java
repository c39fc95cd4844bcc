/*
 * Holds one historical sample: a tag index, a value, a quality, a timestamp in milliseconds, a
 * data type class and the flag bits defined in HistoricalValue. It can be built by copying another
 * value whole, by copying it with a new time and new flags, or from the fields directly, where
 * flags default to FLAG_DIRECT_AVG. The Builder gathers fields and calls the full constructor.
 * Values order by timestamp, then by tag id, and toQualifiedValue converts a sample to a plain
 * QualifiedValue.
 */
package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Date;
import java.util.Objects;

public class BasicHistoricalValue implements HistoricalValue {

    private final int tagId;
    private final Object value;
    private final QualityCode quality;
    private long timestamp;
    private final DataTypeClass dataType;
    private final int flags;

    public BasicHistoricalValue(HistoricalValue copy) {

        tagId = copy.index();

        value = copy.getValue();
        quality = copy.getQuality();
        timestamp = copy.getTimestamp();
        dataType = copy.getDataType();

        flags = copy.getFlags();
    }

    /**
     * Keeps the index, value, quality and type of the copy, and replaces only the time and the
     * flags.
     */
    public BasicHistoricalValue(HistoricalValue copy, long newTime, int newTypeFlag) {
        this(copy.index(), copy.getValue(), copy.getQuality(), newTime, copy.getDataType(), newTypeFlag);
    }


    public BasicHistoricalValue(int tagId, Object value, QualityCode quality, long timestamp, DataTypeClass type) {
        this(tagId, value, quality, timestamp, type, FLAG_DIRECT_AVG);
    }

    public BasicHistoricalValue(int tagId, Object value, QualityCode quality, long timestamp, DataTypeClass type, int flags) {
        this.tagId = tagId;
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
        this.dataType = type;
        this.flags = flags;
    }

    @Override
    public int index() {
        return tagId;
    }

    /**
     * Same bits as getFlags.
     */
    public int getValueType() {
        return getFlags();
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
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only fields that equals also compares, so equal objects hash alike; flags and data
        // type are left out.
        result = prime * result + ((getQuality() == null) ? 0 : getQuality().hashCode());
        result = prime * result + tagId;
        result = prime * result + Long.valueOf(getTimestamp()).hashCode();
        result = prime * result + ((getValue() == null) ? 0 : getValue().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the same runtime class, so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;
        BasicHistoricalValue that = (BasicHistoricalValue) o;
        return tagId == that.tagId &&
               timestamp == that.timestamp &&
               flags == that.flags &&
               Objects.equals(value, that.value) &&
               Objects.equals(quality, that.quality) &&
                dataType == that.dataType;
    }

    @Override
    public int compareTo(HistoricalValue o) {

        // Earlier timestamps sort first. At the same time, equal values give 0 and others order by
        // tag id; for example, tag 3 and tag 5, both at 1000, give a negative result.
        int delta = Long.compare(getTimestamp(), o.getTimestamp());
        if (delta == 0) {
            return equals(o) ? 0 : Integer.compare(tagId, ((BasicHistoricalValue)o).tagId);
        }
        return delta;
    }

    public String toString() {
        // Prints the tag id, then the value, quality, date, raw milliseconds and flags.
        return String.format("%d@[%s, %s, %s (%s),%s]", tagId, getValue(), getQuality(), new Date(getTimestamp()), getTimestamp(), getFlags());
    }

    public QualifiedValue toQualifiedValue() {
        // The index, data type and flags are dropped.
        return new BasicQualifiedValue(getValue(), getQuality(), new Date(getTimestamp()));
    }

    /**
     * Fields never set keep Java defaults: 0 for the tag id, timestamp and flags (0 being
     * FLAG_DIRECT_AVG), and null for the value, quality and type. Each build creates a new
     * instance from the current fields.
     */
    public static class Builder {

        private int tagId;
        private Object value;
        private QualityCode quality;
        private long timestamp;
        private DataTypeClass dataType;
        private int flags;

        public Builder setTagId(int tagId) {
            this.tagId = tagId;
            return this;
        }

        public Builder setValue(Object value) {
            this.value = value;
            return this;
        }

        public Object getValue() {
            return value;
        }

        public Builder setQuality(QualityCode quality) {
            this.quality = quality;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setDataType(DataTypeClass dataType) {
            this.dataType = dataType;
            return this;
        }
        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public BasicHistoricalValue build() {
            return new BasicHistoricalValue(tagId, value, quality, timestamp, dataType, flags);
        }
    }
}
