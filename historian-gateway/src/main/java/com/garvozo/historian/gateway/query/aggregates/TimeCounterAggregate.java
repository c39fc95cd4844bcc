/*
 * Totals, per block, the time a signal converted to boolean spends equal to a target state with
 * good quality, and reports it in whole seconds. Each sample closes the interval since the
 * previous sample, and that gap is added only if the previous sample was in the counted state. The
 * previous state, the previous time and the running total are carried between calls in the block
 * context.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

public class TimeCounterAggregate extends AbstractAggregationFunction {
    private static final String VAL_KEY = "v";
    private static final String PREV_TIME = "pt";
    private static final String PREV_STATE = "ps";

    /**
     * The state whose duration is counted: true counts time on, false counts time off.
     */
    boolean countOn;

    public TimeCounterAggregate(boolean onValue) {
        this.countOn = onValue;
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {
        // The state defaults to false, so nothing is counted before the first sample. prevTime is
        // only read when the previous state is true, which means a sample has already stored it.
        Boolean prevState = blockContext.getOrDefault(PREV_STATE, Boolean.FALSE);
        Long prevTime = blockContext.get(PREV_TIME);
        Double val = blockContext.getOrDefault(VAL_KEY, 0.0);

        if (value != null) {
            Long curTime = value.getTimestamp().getTime();
            Boolean curVal = TypeUtilities.toBool(value.getValue());
            // A bad-quality sample never counts, even when its value matches the target state.
            Boolean curState = (value.getQuality().isGood() && curVal.equals(countOn));
            if (prevState.equals(Boolean.TRUE)) {
                long presentTime = System.currentTimeMillis();
                // Don't count time that lies in the future
                if (blockFinished && (curTime > presentTime)) curTime = presentTime;
                // A counted sample at 10000 ms followed by one at 25000 ms adds 15000 ms.
                val += (curTime - prevTime);
                blockContext.put(VAL_KEY, val);
            }
            blockContext.put(PREV_STATE, curState);
            blockContext.put(PREV_TIME, curTime);
        }

        if (blockFinished) {
            // The total is rounded to seconds, so 15000 ms gives 15 and 1499 ms gives 1. A block
            // with no counted time still returns 0.
            return new QualifiedValue[]{new BasicQualifiedValue(TypeUtilities.toInteger(Math.round(val / 1000.0)), QualityCode.Good, blockContext.getBlockTimestamp())};
        }

        return NO_DATA;
    }
}
