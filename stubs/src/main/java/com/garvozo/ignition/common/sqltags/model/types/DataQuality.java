// Stand-in for the host platform: the legacy quality numbers, as quality codes.
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.model.values.QualityCode;

public final class DataQuality {

    private final QualityCode qualityCode;

    private DataQuality(QualityCode qualityCode) {
        this.qualityCode = qualityCode;
    }

    public static DataQuality getQualityFor(int legacyCode) {
        return new DataQuality(QualityCode.getQualityFromUserCode(legacyCode));
    }

    public QualityCode getQualityCode() {
        return qualityCode;
    }
}
