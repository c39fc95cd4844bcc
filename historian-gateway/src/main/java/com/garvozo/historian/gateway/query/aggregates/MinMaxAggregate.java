package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

/**
 * Implementation of min and max value aggregates.
 *
 * This aggregate function will return the minimum and maximum values from the given
 * block, if both values are present. If only one value is present (e.g. there is
 * only a single value in the block) then only this value will be returned.
 */
public class MinMaxAggregate implements AggregationFunction {

    /**
     * This class does not extend AbstractAggregationFunction. It returns null rather than NO_DATA
     * while a block is open.
     */
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String INTERP = "interp";

    AggregationMode mode;

    public MinMaxAggregate(AggregationMode mode) {
        this.mode = mode;
    }

    @Override
    public QualifiedValue[] process(@Nullable QualifiedValue pv,
                                    boolean interpolatedValue,
                                    boolean blockFinished,
                                    BlockContext blockContext,
                                    QueryContext queryContext) {

        QualifiedValue min = blockContext.get(MIN);
        QualifiedValue max = blockContext.get(MAX);
        QualifiedValue interp = blockContext.get(INTERP);

        // The first good value fills only min, and the second always sets max. For example, 5, 3,
        // 7 gives min 5, then min 3 with max 5, then max 7.
        if (pv != null && !interpolatedValue && pv.getQuality().isGood()) {
            if (min == null) {
                min = pv;
            } else if (isMin(pv, min)) {
                if (max == null) {
                    max = min;
                }
                min = pv;
            } else if (isMax(pv, max)) {
                max = pv;
            }

            if (min != null) {
                blockContext.put(MIN, min);
            }

            if (max != null) {
                blockContext.put(MAX, max);
            }
        }

        // We want to return this value in the event that the block contains no values
        if (pv != null && (interpolatedValue)) {
            interp = pv;
            blockContext.put(INTERP, interp);
        }


        if (blockFinished) {
            // With a single value, max is null, so MinMax and Maximum fall through to the final
            // branch and return that value alone.
            if (mode == AggregationMode.MinMax && max != null) {
                QualifiedValue[] ret = new QualifiedValue[2];
                // Order based on time
                if (min.getTimestamp().getTime() < max.getTimestamp().getTime()) {
                    ret[0] = min;
                    ret[1] = max;
                } else {
                    ret[0] = max;
                    ret[1] = min;
                }

                return ret;
            } else if (mode == AggregationMode.Maximum && max != null) {
                return new QualifiedValue[]{max};
            } else if (mode == AggregationMode.Range) {
                Double range;

                if (min != null && max != null) {
                    // For example, max 7 and min 3 give 4.0. With fewer than two good values the
                    // range is 0.
                    range = TypeUtilities.toDouble(max.getValue()) - TypeUtilities.toDouble(min.getValue());
                } else {
                    range = 0d;
                }

                return new QualifiedValue[]{new BasicQualifiedValue(range)};
            } else {
                // Without a good raw value, this falls back to the latest interpolated value, or
                // null if there is none.
                QualifiedValue qv = min == null ? interp : min;

                // return null if no qualified value was found
                return qv == null ? null : new QualifiedValue[]{qv};
            }
        }

        return null;
    }

    protected boolean isMin(QualifiedValue val, QualifiedValue min) {
        return min == null || TypeUtilities.toDouble(val.getValue()) < TypeUtilities.toDouble(min.getValue());
    }

    protected boolean isMax(QualifiedValue val, QualifiedValue max) {
        return max == null || TypeUtilities.toDouble(val.getValue()) > TypeUtilities.toDouble(max.getValue());
    }
}
