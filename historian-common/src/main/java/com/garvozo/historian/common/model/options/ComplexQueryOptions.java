package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.ComplexPointType;

/**
 * A {@link QueryOptions} for querying complex data, bound to a {@link ComplexPointType}.
 * <p>
 * A {@link ComplexQueryOptions} must always be created through a sub-type, as varying complex implementors may override
 * or add query modifiers not available in this base interface.
 *
 * @see StandardComplexPointType#ANNOTATION
 * @see StandardComplexPointType#METADATA
 */
public interface ComplexQueryOptions<K extends ComplexQueryKey<?>>
    extends QueryOptions<K, ComplexPointType> {

}
