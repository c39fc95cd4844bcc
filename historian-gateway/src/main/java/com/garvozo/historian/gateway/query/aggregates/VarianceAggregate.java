/*
 * Computes the population variance or the standard deviation of the raw, good-quality samples in
 * each block. Every accepted value is kept in a list in the block context alongside a running sum.
 * At block end the mean is taken, and the squared deviations from it are averaged by dividing by
 * the sample count. The constructor's mode decides whether the variance or its square root is
 * returned.
 */
package com.garvozo.historian.gateway.query.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class VarianceAggregate extends AbstractAggregationFunction {

    private static final String VALUE_KEY = "v";
    private static final String SUM_KEY = "s";
    private static final String HAS_VALUE = "hasv";

    /**
     * Only Variance and StdDev produce a result; any other mode yields null at block end.
     */
    AggregationMode mode;

    public VarianceAggregate(AggregationMode mode) {
        this.mode = mode;
    }

    @Override
    public DataTypeClass getDataType(DataTypeClass columnDataType) {
        return DataTypeClass.Float;
    }

    protected boolean allowValue(@Nullable QualifiedValue value, boolean interpolated) {
        // Interpolated, bad-quality and null values are excluded, so only raw good samples
        // contribute.
        return (value != null && value.getQuality().isGood() && !interpolated);
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {
        // When absent, a fresh list is created on each call, and it is stored in the context only
        // once a value is accepted.
        List<Double> v = blockContext.getOrDefault(VALUE_KEY, new LinkedList<>());
        Double sum = blockContext.getOrDefault(SUM_KEY, 0.0);

        if (allowValue(value, interpolatedValue)) {
            Objects.requireNonNull(value, "value cannot be null");

            blockContext.put(HAS_VALUE, Boolean.TRUE);
            v.add(TypeUtilities.toDouble(value.getValue()));
            sum += TypeUtilities.toDouble(value.getValue());
            blockContext.put(VALUE_KEY, v);
            blockContext.put(SUM_KEY, sum);
        }

        if (blockFinished) {
            // A block with no accepted sample returns NO_DATA, which also keeps the division below
            // from using an empty list's size.
            if (!Boolean.TRUE.equals(blockContext.get(HAS_VALUE))) {
                return NO_DATA;
            }
            Double variance = 0D;
            // For samples 2, 4 and 6 the mean is 4 and the squared deviations are 4, 0 and 4.
            // Their sum, 8, divided by 3 gives a variance of about 2.667, and StdDev returns its
            // root, about 1.633.
            Double average = sum/v.size();
            for (Double storedValue: v) {
                Double diff = storedValue - average;
                variance += (diff*diff);
            }
            variance = variance/v.size();
            if (AggregationMode.Variance == mode) {
                return new QualifiedValue[]{new BasicQualifiedValue(variance, QualityCode.Good, blockContext.getBlockTimestamp())};
            } else if(AggregationMode.StdDev == mode) {
                return new QualifiedValue[]{new BasicQualifiedValue(Math.sqrt(variance), QualityCode.Good, blockContext.getBlockTimestamp())};
            }
        }
        // Null is returned both for calls before the block finishes and for a finished block whose
        // mode is neither Variance nor StdDev.
        return null;
    }
}
