// Stand-in for the host platform: a column of a legacy history query result. The nodes of a query
// form a list ordered by the time up to which each has its results ready.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public interface ResultNode {

    /**
     * The time up to which this column can give its results.
     */
    long maxAvailableTime();

    ResultNode getNext();

    void setNext(ResultNode node);

    ResultNode getPrevious();

    void setPrevious(ResultNode node);

    String getName();

    /**
     * The value for the block (or, for a raw query, the time); a block with several values gives
     * one per level.
     */
    Object getValue(long blockId, int level);

    DataTypeClass getDataType();

    /**
     * True when the value last given was interpolated rather than read.
     */
    boolean wasValueInterpolated();

    /**
     * The quality of the value last given.
     */
    QualityCode getQuality();

    /**
     * True when the block last asked for has a value at the next level.
     */
    boolean hasMore();

    /**
     * The results up to the time have been written.
     */
    void markCompleted(long time);
}
