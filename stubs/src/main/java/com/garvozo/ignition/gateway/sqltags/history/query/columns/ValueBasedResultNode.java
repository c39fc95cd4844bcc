// Stand-in for the host platform: a result column that is fed the values read for it.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

public interface ValueBasedResultNode extends ResultNode {

    void processValue(QualifiedValue value);

    void setErrored(QualityCode errorCode);
}
