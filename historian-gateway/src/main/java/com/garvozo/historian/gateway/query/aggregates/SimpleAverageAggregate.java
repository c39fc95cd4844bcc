/*
 * Averages the good, non-interpolated samples of a block. Each process call reads the running
 * total and count from the shared BlockContext, adds an accepted value and writes both back. When
 * the block finishes it returns the mean. If no value was accepted, it returns the last rejected
 * sample restamped to the block time, and otherwise NO_DATA.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

/**
 * Arithmetic mean of the good, non-interpolated values in a block, returned as a float.
 */
public class SimpleAverageAggregate extends AbstractAggregationFunction {

    /**
     * Keys into the per-block BlockContext state, which carries data between process calls.
     */
    private static final String VAL_KEY = "v";
    private static final String COUNT_KEY = "c";
    private static final String HASVAL_KEY = "hv";
    private static final String LASTVAL_KEY = "lv";

    @Override
    public DataTypeClass getDataType(DataTypeClass columnDataType) {
        // The mean of integer samples can be fractional, so the result is Float whatever the
        // column type.
        return DataTypeClass.Float;
    }

    protected boolean allowValue(@Nullable QualifiedValue value, boolean interpolated) {
        return (value != null && value.getQuality().isGood() && !interpolated);
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {
        // The defaults 0.0 and 0 start each new block's total and count.
        Double runningTotal = blockContext.getOrDefault(VAL_KEY, 0.0);
        Integer count = blockContext.getOrDefault(COUNT_KEY, 0);

        if (allowValue(value, interpolatedValue)) {
            blockContext.put(HASVAL_KEY, Boolean.TRUE);
            runningTotal += TypeUtilities.toDouble(value.getValue());
            count++;

            blockContext.put(VAL_KEY, runningTotal);
            blockContext.put(COUNT_KEY, count);
        } else if (value != null) {
            // A bad or interpolated sample is kept so a block without good values can still report
            // it, with its own quality.
            blockContext.put(LASTVAL_KEY, value);
        }

        if (blockFinished) {
            // The has-value flag, not the count, decides between the mean and the fallback.
            if (Boolean.TRUE.equals(blockContext.get(HASVAL_KEY))) {
                // The count is at least 1 whenever the has-value flag is set. For example, 2.0,
                // 4.0 and 9.0 give 15.0 / 3 = 5.0.
                return new QualifiedValue[]{new BasicQualifiedValue(runningTotal / count, QualityCode.Good, blockContext.getBlockTimestamp())};
            } else if (blockContext.containsKey(LASTVAL_KEY)) {
                QualifiedValue lv = blockContext.get(LASTVAL_KEY);
                return new QualifiedValue[]{new BasicQualifiedValue(lv.getValue(), lv.getQuality(), blockContext.getBlockTimestamp())};
            }
        }
        // Unfinished blocks, and finished blocks that saw only null samples, yield NO_DATA.
        return NO_DATA;
    }
}
