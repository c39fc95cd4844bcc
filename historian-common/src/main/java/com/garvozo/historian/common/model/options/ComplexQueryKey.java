package com.garvozo.historian.common.model.options;

import com.garvozo.historian.common.model.data.ComplexPointType;

/**
 * A {@link QueryKey} that is bound to a {@link ComplexPointType}, identified by a single identifier.
 *
 * @param <I> the type of the identifier.
 */
public non-sealed interface ComplexQueryKey<I> extends QueryKey<ComplexPointType> {

    /**
     * The identifier
     *
     * @return a data point identifier within a history source.
     */
    I identifier();

}
