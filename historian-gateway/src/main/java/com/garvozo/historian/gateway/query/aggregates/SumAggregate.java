/*
 * Totals the good, non-interpolated samples of a block. The running sum and a has-value flag
 * persist in the BlockContext between process calls, and one good-quality value stamped with the
 * block time is emitted once the block finishes.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Sums the good, non-interpolated values in each block.
 */
public class SumAggregate extends AbstractAggregationFunction {
    /**
     * Keys for the running sum and the has-value flag in the BlockContext.
     */
    private static final String VALUE_KEY = "v";
    private static final String HAS_VALUE = "hasv";

    protected boolean allowValue(@Nullable QualifiedValue value, boolean interpolated) {
        return (value != null && value.getQuality().isGood() && !interpolated);
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {
        // The 0.0 default starts each block's sum.
        Double v = blockContext.getOrDefault(VALUE_KEY, 0.0);

        if (allowValue(value, interpolatedValue)) {
            // allowValue already rejects null, so this check cannot fail here.
            Objects.requireNonNull(value, "value cannot be null");

            // The flag separates an empty block from one whose values sum to exactly 0.0.
            blockContext.put(HAS_VALUE, Boolean.TRUE);

            v += TypeUtilities.toDouble(value.getValue());
            blockContext.put(VALUE_KEY, v);
        }

        // A block containing only bad or interpolated values yields no data rather than 0.0. For
        // example, 1.5 and 2.5 give 4.0.
        if (blockFinished && Boolean.TRUE.equals(blockContext.get(HAS_VALUE))) {
            return new QualifiedValue[]{new BasicQualifiedValue(v, QualityCode.Good, blockContext.getBlockTimestamp())};
        }
        // Unfinished blocks also return NO_DATA.
        return NO_DATA;
    }
}
