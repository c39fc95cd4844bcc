package com.garvozo.historian.common.model;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.Optional;

/**
 * A record for providing a compatibility layer for new virtual {@link AggregationType}s and legacy tag
 * history aggregates.
 *
 * @param aggregate The legacy aggregate.
 */
public record LegacyAggregateAdapter(Aggregate aggregate) implements AggregationType {
    /**
     * Wraps the given legacy aggregate without changing it.
     */
    public static LegacyAggregateAdapter of(Aggregate legacy) {
        return new LegacyAggregateAdapter(legacy);
    }

    @Override
    public int identifier() {
        return aggregate.getId();
    }

    @Override
    public String name() {
        return aggregate.getName();
    }

    @Override
    public LocalizedString description() {
        // The legacy description is used as raw text, not as a translation key.
        return LocalizedString.createRaw(aggregate.getDesc());
    }

    @Override
    public Optional<DataType> dataType() {
        // Legacy aggregates report no result type here, so this is always empty.
        return Optional.empty();
    }
}
