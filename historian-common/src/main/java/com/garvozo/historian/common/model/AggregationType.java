package com.garvozo.historian.common.model;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.Optional;

/**
 * A sort of compatibility layer between virtual "aggregate" types and tags history aggregation
 * types.
 *
 * @see com.garvozo.ignition.common.sqltags.history.Aggregate
 */
public interface AggregationType {

    int identifier();

    String name();

    LocalizedString description();

    /**
     * Empty when no fixed result type applies. The legacy adapter always returns empty.
     */
    Optional<DataType> dataType();
}
