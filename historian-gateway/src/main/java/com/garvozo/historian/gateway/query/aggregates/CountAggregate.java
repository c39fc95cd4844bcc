/*
 * Counts the raw values of good quality in each block, keeping the running count in the block
 * context and emitting it when the block finishes; null, interpolated and non-good values leave
 * the count unchanged.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

/**
 * Aggregate which calculates the number of good values in the block.
 */
public class CountAggregate extends AbstractAggregationFunction {

    private static final String VAL_KEY = "v";

    @Override
    public QualifiedValue[] process(@Nullable QualifiedValue value,
                                    boolean interpolatedValue,
                                    boolean blockFinished,
                                    BlockContext blockContext,
                                    QueryContext queryContext) {

        // The count lives under VAL_KEY and reads as 0 until the first good raw value is stored.
        int cnt = blockContext.getOrDefault(VAL_KEY, 0);

        if (!interpolatedValue && value != null) {
            if (value.getQuality().isGood()) {
                cnt++;
                blockContext.put(VAL_KEY, cnt);
            }
        }

        // While the block is open the stale placeholder is returned. For example, three good raw
        // values and one bad one give 3 at block end.
        if (blockFinished) {
            return new QualifiedValue[]{new BasicQualifiedValue(cnt)};
        }

        return NO_DATA;
    }

    /**
     * Every type is accepted because only the value's quality is examined.
     */
    @Override
    public boolean supportsDataType(DataTypeClass dtype) {
        return true;
    }

}
