/*
 * Computes a time-weighted average over each block with the trapezoid rule. The area between each
 * pair of consecutive good samples is accumulated, and the total is divided by the time those
 * samples cover. The running area, covered time, last good value and its time persist in the block
 * context across calls, and a flag records whether any good sample arrived.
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

public class TimeWeightedAvgAggregate extends AbstractAggregationFunction {
    private static final String VAL_KEY = "v";
    private static final String PREV_VAL_KEY = "pv";
    private static final String PREV_TIME_KEY = "t";
    private static final String TIME_COUNTER_KEY = "tc";
    private static final String HASVAL_KEY = "hv";

    @Override
    public DataTypeClass getDataType(DataTypeClass columnDataType) {
        // The result is always Float, whatever the column type, because it is a quotient of
        // doubles.
        return DataTypeClass.Float;
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {
        // On the first call the previous time defaults to the sample's own time, so the first
        // segment has zero width. With no sample it defaults to the block start.
        Long prevTime = blockContext.getOrDefault(PREV_TIME_KEY, (value == null) ? blockContext.getBlockStart() : value.getTimestamp().getTime());
        Double val = blockContext.getOrDefault(VAL_KEY, 0.0);
        Double prevVal = blockContext.getOrDefault(PREV_VAL_KEY, 0.0);
        Long totalTime = blockContext.getOrDefault(TIME_COUNTER_KEY, 0L);

        // Null and bad-quality samples are skipped without advancing the previous time, so the
        // next good sample's segment spans the whole gap.
        if (value != null && value.getQuality().isGood()) {
            Long curTime = value.getTimestamp().getTime();
            Double curVal = TypeUtilities.toDouble(value.getValue());
            Long timeDiff = curTime - prevTime;

            // Trapezoid area: triangle on top of the rectangle under the lower value
            val += (0.5 * Math.abs((curVal - prevVal)) * timeDiff);
            // Previous 2.0 at 0 ms and current 4.0 at 1000 ms give a triangle of 0.5*2*1000 = 1000
            // plus a rectangle of 1000*2 = 2000. The total of 3000 over 1000 ms averages to 3.0.
            val += timeDiff * Math.min(curVal, prevVal);
            totalTime += timeDiff;

            blockContext.put(VAL_KEY, val);
            blockContext.put(TIME_COUNTER_KEY, totalTime);
            blockContext.put(PREV_TIME_KEY, curTime);
            blockContext.put(PREV_VAL_KEY, curVal);
            blockContext.put(HASVAL_KEY, Boolean.TRUE);
        }

        // A result is produced only for blocks that received at least one good sample; otherwise
        // NO_DATA is returned.
        if (blockFinished && Boolean.TRUE.equals(blockContext.get(HASVAL_KEY))) {
            return new QualifiedValue[]{new BasicQualifiedValue(val / totalTime, QualityCode.Good, blockContext.getBlockTimestamp())};
        }

        return NO_DATA;
    }
}
