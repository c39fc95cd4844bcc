// Stand-in for the host platform: quality code helpers.
package com.garvozo.ignition.common.model.values;

public final class QualityUtils {

    private QualityUtils() {
    }

    public static QualityCode makeInternalError(Exception error) {
        return QualityCode.Error_Exception.derive(String.valueOf(error.getMessage()));
    }
}
