/*
 * Wraps a QualifiedValue with an integer index, which AbstractHistoryQueryExecutor.loadValue uses
 * to pick the result column. The value, quality and timestamp all come from the wrapped value.
 */
package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

/**
 * Internal representation of a value that supports history queries.
 *
 */
public class IndexedQualifiedValue implements QualifiedValue {

    int index;
    QualifiedValue value;

    public IndexedQualifiedValue(int index, QualifiedValue value) {
        this.index = index;
        this.value = value;
    }

    public IndexedQualifiedValue(int index, Object value, QualityCode quality, Date ts) {
        this.index = index;
        this.value = new BasicQualifiedValue(value, quality, ts);
    }

    public int index() {return index;}

    public Object getValue() {return value.getValue(); }

    @Override
    public QualityCode getQuality() {
        return value.getQuality();
    }

    @Override
    public Date getTimestamp() {
        return value.getTimestamp();
    }

    @Override
    public boolean equals(Object value, boolean includeTimestamp) {

        // Matches only another indexed value with the same index, then compares the wrapped
        // values, with or without timestamps as asked.
        if (!(value instanceof IndexedQualifiedValue)) return false;

        IndexedQualifiedValue o = (IndexedQualifiedValue)value;

        return  index() == o.index() &&
                this.value.equals(o.value, includeTimestamp);
    }
}
