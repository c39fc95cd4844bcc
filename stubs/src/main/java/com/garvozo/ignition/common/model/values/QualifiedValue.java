// Stand-in for the host platform: a value with its quality and timestamp.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public interface QualifiedValue {

    /**
     * The value of a tag that has none yet.
     */
    QualifiedValue INITIAL_VALUE = new BasicQualifiedValue(null, QualityCode.Uncertain, new Date(0));

    /**
     * The value of a source that gives none.
     */
    QualifiedValue STALE = new BasicQualifiedValue(null, QualityCode.Bad_Stale, new Date(0));

    Object getValue();

    QualityCode getQuality();

    Date getTimestamp();

    /**
     * The same value and quality, stamped now.
     */
    default QualifiedValue derive() {
        return new BasicQualifiedValue(getValue(), getQuality(), new Date());
    }

    /**
     * Equal value and quality, and with {@code includeTimestamp} also an equal timestamp.
     */
    default boolean equals(Object other, boolean includeTimestamp) {
        return other instanceof QualifiedValue o && java.util.Objects.equals(getValue(), o.getValue())
            && java.util.Objects.equals(getQuality(), o.getQuality())
            && (!includeTimestamp || java.util.Objects.equals(getTimestamp(), o.getTimestamp()));
    }
}
