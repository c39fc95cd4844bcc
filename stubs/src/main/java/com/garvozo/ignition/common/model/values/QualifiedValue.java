// Stand-in for the host platform: a value with its quality and timestamp.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public interface QualifiedValue {

    Object getValue();

    QualityCode getQuality();

    Date getTimestamp();
}
