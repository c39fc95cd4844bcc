// Stand-in for the host platform: a result column that aggregates the values read for it, block by
// block. Each block gets the values inside it, and values interpolated at its start and, when it
// finishes, at its end; the aggregation function gives the block's results.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalculatingResultNode extends AbstractResultNode implements ValueBasedResultNode {

    private static final QualifiedValue[] NO_RESULT = new QualifiedValue[0];

    private final QueryController controller;
    private AggregationFunction function;
    private Interpolator interpolator = Interpolator.createDiscreteInterpolator();
    private DataTypeClass dataType = DataTypeClass.Float;
    private QueryContext queryContext;
    private QualityCode error;

    private final Map<Long, QualifiedValue[]> results = new HashMap<>();
    private final Set<Long> interpolatedBlocks = new HashSet<>();
    private long blockStart = Long.MIN_VALUE;
    private BlockContext block;
    private boolean blockHasValues;
    private long finishedThrough = Long.MIN_VALUE;
    private QualifiedValue previous;

    private QualifiedValue[] given = NO_RESULT;
    private int givenLevel;
    private boolean givenInterpolated;

    public CalculatingResultNode(String name, QueryController controller) {
        super(name);
        this.controller = controller;
    }

    public void setAggregationFunction(AggregationFunction function) {
        this.function = function;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDataType(DataTypeClass dataType) {
        this.dataType = dataType;
    }

    @Override
    public void setErrored(QualityCode errorCode) {
        error = errorCode;
        reposition();
    }

    @Override
    public synchronized void processValue(QualifiedValue value) {
        if (error != null || function == null) {
            return;
        }
        long time = value.getTimestamp().getTime();
        long end = controller.getQueryEnd();
        if (time < controller.getQueryStart()) {
            previous = value;
            return;
        }
        finishBlocksBefore(time < end ? controller.getBlockId(time) : end, value);
        if (time < end && block != null) {
            feed(value, false);
            blockHasValues = true;
        }
        previous = value;
        reposition();
    }

    /**
     * Finishes the open block and the empty ones after it, up to the block starting at the time;
     * the next value (null once the data has ended) sets the interpolated edges.
     */
    private void finishBlocksBefore(long target, QualifiedValue next) {
        if (blockStart == Long.MIN_VALUE) {
            openBlock(controller.getQueryStart(), next);
        }
        while (block != null && blockStart < target) {
            QualifiedValue edge = interpolator.interpolate(previous, next, block.getBlockEnd());
            QualifiedValue[] result = function.process(edge, true, true, block, queryContext);
            results.put(blockStart, result == null ? NO_RESULT : result);
            if (!blockHasValues) {
                interpolatedBlocks.add(blockStart);
            }
            finishedThrough = blockStart;
            long nextStart = blockStart + Math.max(1, controller.getBlockSize());
            block = null;
            if (nextStart < controller.getQueryEnd()) {
                openBlock(nextStart, next);
            }
        }
    }

    private void openBlock(long start, QualifiedValue next) {
        if (queryContext == null) {
            queryContext = new QueryContext(controller.getQueryParameters());
        }
        blockStart = start;
        block = new BlockContext(start, Math.min(start + Math.max(1, controller.getBlockSize()), controller.getQueryEnd()));
        blockHasValues = false;
        QualifiedValue edge = interpolator.interpolate(previous, next, start);
        if (edge != null) {
            feed(edge, true);
        }
    }

    private void feed(QualifiedValue value, boolean interpolated) {
        function.process(value, interpolated, false, block, queryContext);
    }

    /**
     * The start of the last finished block.
     */
    @Override
    public synchronized long maxAvailableTime() {
        return error != null ? Long.MAX_VALUE : finishedThrough;
    }

    @Override
    public synchronized Object getValue(long blockId, int level) {
        if (error != null || function == null) {
            given = NO_RESULT;
            return null;
        }
        if (blockId > finishedThrough) {
            // The data has ended: the blocks up to this one finish with what was read.
            finishBlocksBefore(blockId + 1, null);
        }
        given = results.getOrDefault(blockId, NO_RESULT);
        givenLevel = level;
        givenInterpolated = interpolatedBlocks.contains(blockId);
        return level < given.length && given[level] != null ? given[level].getValue() : null;
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    @Override
    public boolean wasValueInterpolated() {
        return givenInterpolated;
    }

    @Override
    public QualityCode getQuality() {
        if (error != null) {
            return error;
        }
        if (function == null) {
            return QualityCode.Bad_AggregateNotFound;
        }
        return givenLevel < given.length && given[givenLevel] != null ? given[givenLevel].getQuality() : QualityCode.Bad_Stale;
    }

    @Override
    public boolean hasMore() {
        return givenLevel + 1 < given.length;
    }

    @Override
    public String toString() {
        return "Calculating[" + getName() + ", " + function + "]";
    }
}
