package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * Interface for objects storing historical values
 */
public interface HistoricalValue extends Comparable<HistoricalValue> {


    /**
     * These are bit values combined in getFlags(). FLAG_DIRECT_AVG is 0, so it means no other bit
     * is set and cannot be tested with a mask.
     */
    int FLAG_DIRECT_AVG = 0; // Indicates no interpolation is required.
    int FLAG_MIN = 1; // Indicates should use only as minimum value for min flag.
    int FLAG_MAX = 2; // Indicates should use only as maximum value for max flag.
    int FLAG_EXIT = 4; // Indicates that this value should be used as the 'exit' value for queries.
    /**
     * 1 << 5 is 32, and 1 << 6 below is 64.
     */
    int FLAG_FIRST_VAL = 1 << 5; // Indicates that this value should be used as the first value for queries.
    int FLAG_ENTRY = 1 << 6; // Indicates that this value should be used as the 'entry' value for queries.

    /**
     * @return tag area id the value is read from and/or assigned to.
     */
    int index();

    /**
     * @return the actual value
     */
    Object getValue();

    /**
     * @return the calculated quality
     */
    QualityCode getQuality();

    /**
     * @return the timestamp corresponding to the value, as described by {@link java.util.Date#getTime()}
     */
    long getTimestamp();

    /**
     * @return the data type class for this value
     */
    DataTypeClass getDataType();

    /**
     * @return a set of bit flags specifying whether the value should be used as an entry or exit value
     */
    int getFlags();
}
