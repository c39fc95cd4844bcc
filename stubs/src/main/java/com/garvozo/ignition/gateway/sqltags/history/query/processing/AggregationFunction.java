// Stand-in for the host platform: computes one block's result from the values the block gets.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public interface AggregationFunction {

    /**
     * Called for each value of a block (and the interpolated values at its edges); when
     * {@code blockFinished}, gives the block's result values.
     */
    QualifiedValue[] process(QualifiedValue value, boolean interpolatedValue, boolean blockFinished,
                             BlockContext blockContext, QueryContext queryContext);

    /**
     * The type of the results for a column of that type.
     */
    default DataTypeClass getDataType(DataTypeClass columnDataType) {
        return columnDataType;
    }

    /**
     * Numeric columns only, unless the function says otherwise.
     */
    default boolean supportsDataType(DataTypeClass dataType) {
        return dataType == DataTypeClass.Integer || dataType == DataTypeClass.Float;
    }
}
