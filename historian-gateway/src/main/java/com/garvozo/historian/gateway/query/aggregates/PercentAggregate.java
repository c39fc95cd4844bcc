/*
 * Computes the fraction of a block's time during which values were of good quality, or its
 * complement for PctBad. Each value's timestamp closes an interval that began at the previous
 * value (or the block start); when the value is good, that interval's milliseconds are added to
 * the running good time kept in the block context. At block end the total is divided by the block
 * length.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

/**
 * Implements aggregation of percent good or bad values
 */
public class PercentAggregate extends AbstractAggregationFunction {

    private static final String GOOD_KEY = "v";
    private static final String PREV_TIME = "pt";

    AggregationMode mode;

    public PercentAggregate(AggregationMode mode) {
        this.mode = mode;
    }

    /**
     * The result is always a fraction, so the column is Float whatever the source type.
     */
    @Override
    public DataTypeClass getDataType(DataTypeClass columnDataType) {
        return DataTypeClass.Float;
    }

    @Override
    public QualifiedValue[] process(@Nullable QualifiedValue value,
                                    boolean interpolatedValue,
                                    boolean blockFinished,
                                    BlockContext blockContext,
                                    QueryContext queryContext) {

        // Before any value, the previous time is the block start, so the first interval is
        // measured from there.
        Long prevTime = blockContext.getOrDefault(PREV_TIME, blockContext.getBlockStart());
        Long good = blockContext.getOrDefault(GOOD_KEY, 0L);

        if (value != null) {
            Long curTime = value.getTimestamp().getTime();
            if (Boolean.TRUE.equals(value.getQuality().isGood())) {
                // The interval ending at a good value counts as good. With a block of 0 to 1000
                // ms, good at 400 and bad at 700, good time is 400.
                good += curTime - prevTime;
                blockContext.put(GOOD_KEY, good);
            }

            blockContext.put(PREV_TIME, curTime);
        }

        if (blockFinished) {
            // Continuing the example, the result is 400 / 1000 = 0.4 for percent good, and 1.0 -
            // 0.4 = 0.6 for PctBad.
            Long totalTime = blockContext.getBlockEnd() - blockContext.getBlockStart();

            // A block of zero or negative length gives the stale placeholder instead of dividing.
            if (totalTime > 0) {
                Double val = (double) good / totalTime;

                if (AggregationMode.PctBad == mode) {
                    val = 1.0 - val;
                }

                return new QualifiedValue[]{new BasicQualifiedValue(val, QualityCode.Good, blockContext.getBlockTimestamp())};
            }

            return NO_DATA;
        }

        // Unlike the other aggregates here, an open block returns null rather than NO_DATA.
        return null;
    }

    /**
     * Every type is accepted because only quality and timestamps are used.
     */
    @Override
    public boolean supportsDataType(DataTypeClass dtype) {
        return true;
    }

}
