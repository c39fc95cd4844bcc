/*
 * Counts edge transitions of a value treated as a boolean within a block, keeping the last state
 * and the running count in the block context. Only good, non-interpolated values take part, and
 * the count is emitted with Good quality at the block timestamp when the block finishes.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

/**
 * Implementation of the rising edge/falling edge event counter aggregates.
 */
public class EventCounterAggregate extends AbstractAggregationFunction {

    private static final String VAL_KEY = "v";
    private static final String PREV_STATE_KEY = "p";

    /**
     * True counts changes to true (rising edges); false counts changes to false (falling edges).
     */
    boolean risingEdge;

    public EventCounterAggregate(boolean risingEdgeMode) {
        this.risingEdge = risingEdgeMode;
    }

    @Override
    public QualifiedValue[] process(@Nullable QualifiedValue value,
                                    boolean interpolatedValue,
                                    boolean blockFinished,
                                    BlockContext blockContext,
                                    QueryContext queryContext) {

        // prevState is null at the start, so the first good value always counts as a change, and
        // it is counted if it matches the edge direction.
        Boolean prevState = blockContext.get(PREV_STATE_KEY);
        Integer val = blockContext.getOrDefault(VAL_KEY, 0);

        if (value != null) {
            if (Boolean.TRUE.equals(value.getQuality().isGood()) && !interpolatedValue) {
                Boolean curState = TypeUtilities.toBool(value.getValue());
                // Trace in rising mode for false, true, true, false, true: false changes the state
                // but adds 0; true adds 1; the repeat is ignored; false adds 0; true adds 1,
                // giving 2.
                if (!curState.equals(prevState)) {
                    val += curState.equals(risingEdge) ? 1 : 0;

                    blockContext.put(VAL_KEY, val);
                    blockContext.put(PREV_STATE_KEY, curState);
                }
            }
        }

        if (blockFinished) {
            return new QualifiedValue[]{new BasicQualifiedValue(val, QualityCode.Good, blockContext.getBlockTimestamp())};
        }

        return NO_DATA;
    }
}
