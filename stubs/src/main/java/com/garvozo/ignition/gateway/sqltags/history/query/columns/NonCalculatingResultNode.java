// Stand-in for the host platform: a result column of values that need no calculation: raw values,
// one row per time, or results a historian aggregated itself, stamped with their block's start. A
// row without a value of its own holds the column's previous value.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NonCalculatingResultNode extends AbstractResultNode implements ValueBasedResultNode {

    private final boolean rawData;
    private final LinkedList<QualifiedValue> pending = new LinkedList<>();
    private DataTypeClass dataType = DataTypeClass.Float;
    private QualityCode error;
    private QualifiedValue held;
    private long lastReceived = Long.MIN_VALUE;
    private long groupBlock = Long.MIN_VALUE;
    private List<QualifiedValue> group = List.of();
    private QualifiedValue given;
    private boolean givenHeld;
    private int givenLevel;

    public NonCalculatingResultNode(String name, boolean rawData) {
        super(name);
        this.rawData = rawData;
    }

    public NonCalculatingResultNode(String name, boolean rawData, DataTypeClass dataType) {
        this(name, rawData);
        this.dataType = dataType;
    }

    public void setDataType(DataTypeClass dataType) {
        this.dataType = dataType;
    }

    @Override
    public synchronized void processValue(QualifiedValue value) {
        if (error != null) {
            return;
        }
        pending.add(value);
        lastReceived = value.getTimestamp().getTime();
        reposition();
    }

    @Override
    public void setErrored(QualityCode errorCode) {
        error = errorCode;
        reposition();
    }

    /**
     * Raw: the time of the first value not yet written. Aggregated: the time of the last result
     * read, up to which every block is complete.
     */
    @Override
    public synchronized long maxAvailableTime() {
        if (error != null) {
            return Long.MAX_VALUE;
        }
        if (rawData) {
            return pending.isEmpty() ? Long.MAX_VALUE : pending.getFirst().getTimestamp().getTime();
        }
        return lastReceived;
    }

    @Override
    public synchronized Object getValue(long blockId, int level) {
        if (error != null) {
            return null;
        }
        if (blockId != groupBlock || level == 0) {
            groupBlock = blockId;
            group = new ArrayList<>();
            for (QualifiedValue value : pending) {
                long time = value.getTimestamp().getTime();
                if (rawData ? time == blockId : time <= blockId) {
                    group.add(value);
                }
            }
            if (!rawData) {
                pending.removeAll(group);
            }
            if (!group.isEmpty()) {
                held = group.get(group.size() - 1);
            }
        }
        givenLevel = level;
        givenHeld = level >= group.size();
        given = givenHeld ? held : group.get(level);
        return given == null ? null : given.getValue();
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    @Override
    public boolean wasValueInterpolated() {
        return givenHeld;
    }

    @Override
    public QualityCode getQuality() {
        if (error != null) {
            return error;
        }
        return given == null ? QualityCode.Bad_NotFound : given.getQuality();
    }

    @Override
    public boolean hasMore() {
        return givenLevel + 1 < group.size();
    }

    /**
     * Raw values up to the time are written; the last of them is held for later rows.
     */
    @Override
    public synchronized void markCompleted(long time) {
        if (rawData) {
            while (!pending.isEmpty() && pending.getFirst().getTimestamp().getTime() <= time) {
                held = pending.removeFirst();
            }
            reposition();
        }
    }

    @Override
    public String toString() {
        return (rawData ? "Raw[" : "Aggregated[") + getName() + "]";
    }
}
