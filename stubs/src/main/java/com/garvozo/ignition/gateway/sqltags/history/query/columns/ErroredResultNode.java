// Stand-in for the host platform: a result column that has only its error.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public class ErroredResultNode extends AbstractResultNode implements ValueBasedResultNode {

    private final DataTypeClass dataType;
    private QualityCode error;

    public ErroredResultNode(String name, DataTypeClass dataType, QualityCode error) {
        super(name);
        this.dataType = dataType;
        this.error = error;
    }

    @Override
    public long maxAvailableTime() {
        return Long.MAX_VALUE;
    }

    @Override
    public Object getValue(long blockId, int level) {
        return null;
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    @Override
    public boolean wasValueInterpolated() {
        return false;
    }

    @Override
    public QualityCode getQuality() {
        return error;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public void processValue(QualifiedValue value) {
    }

    @Override
    public void setErrored(QualityCode errorCode) {
        error = errorCode;
    }

    @Override
    public String toString() {
        return "Errored[" + getName() + ", " + error + "]";
    }
}
