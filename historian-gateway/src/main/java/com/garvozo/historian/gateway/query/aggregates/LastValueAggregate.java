/*
 * Returns the latest value seen in a block, preferring raw values over interpolated ones.
 * Interpolated input is kept only while the block has had no raw value and flag 8 is not set; the
 * stored value is emitted as the block's result when it finishes.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

/**
 * Aggregate function which simply returns the most recent value, or the interpolated value if no raw value is found
 */
public class LastValueAggregate extends AbstractAggregationFunction {

    private static final String KEY = "lv";
    private static final String HAS_RAW_VAL = "hv";

    @Override
    public QualifiedValue[] process(@Nullable QualifiedValue value,
                                    boolean interpolatedValue,
                                    boolean blockFinished,
                                    BlockContext blockContext,
                                    QueryContext queryContext) {

        // A raw value always overwrites the stored one and sets the HAS_RAW_VAL marker, so later
        // interpolated values can no longer replace it.
        if (value != null) {
            if (!interpolatedValue) {
                blockContext.put(KEY, value);
                blockContext.put(HAS_RAW_VAL, Boolean.TRUE);
            } else {
                // flag 8: no interpolation
                if (!blockContext.containsKey(HAS_RAW_VAL) &&
                    !queryContext.getQueryParameters().getQueryFlags().hasFlag(8)) {
                    blockContext.put(KEY, value);
                }
            }
        }

        // If nothing was stored, for instance only interpolated values arrived with flag 8 set,
        // the block ends with the stale placeholder. An interpolated value followed by a raw 5
        // yields 5.
        if (blockFinished && blockContext.containsKey(KEY)) {
            return new QualifiedValue[]{blockContext.get(KEY)};
        }

        return NO_DATA;
    }

    @Override
    public boolean supportsDataType(DataTypeClass dtype) {
        return true;
    }

}
