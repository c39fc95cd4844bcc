// Stand-in for the host platform: the time column of a result: each block's (or row's) time.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Date;

public class TimestampResultNode extends AbstractResultNode {

    public TimestampResultNode() {
        super("t_stamp");
    }

    @Override
    public long maxAvailableTime() {
        return Long.MAX_VALUE;
    }

    @Override
    public Object getValue(long blockId, int level) {
        return new Date(blockId);
    }

    @Override
    public DataTypeClass getDataType() {
        return DataTypeClass.DateTime;
    }

    @Override
    public boolean wasValueInterpolated() {
        return true;
    }

    @Override
    public QualityCode getQuality() {
        return QualityCode.Good;
    }

    @Override
    public boolean hasMore() {
        return false;
    }
}
