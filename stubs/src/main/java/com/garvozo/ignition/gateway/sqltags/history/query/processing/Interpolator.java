// Stand-in for the host platform: the value a column has between two stored values.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Date;

public abstract class Interpolator {

    /**
     * The value at the time, from the values before and after it (either may be null).
     */
    public abstract QualifiedValue interpolate(QualifiedValue before, QualifiedValue after, long time);

    /**
     * Holds the value before.
     */
    public static Interpolator createDiscreteInterpolator() {
        return new Interpolator() {
            @Override
            public QualifiedValue interpolate(QualifiedValue before, QualifiedValue after, long time) {
                return before == null ? null : new BasicQualifiedValue(before.getValue(), before.getQuality(), new Date(time));
            }
        };
    }

    /**
     * A straight line between two good numbers; otherwise holds the value before.
     */
    public static Interpolator createAnalogInterpolator() {
        Interpolator discrete = createDiscreteInterpolator();
        return new Interpolator() {
            @Override
            public QualifiedValue interpolate(QualifiedValue before, QualifiedValue after, long time) {
                if (before == null || after == null || !before.getQuality().isGood() || !after.getQuality().isGood()
                    || !(before.getValue() instanceof Number) || !(after.getValue() instanceof Number)) {
                    return discrete.interpolate(before, after, time);
                }
                long t0 = before.getTimestamp().getTime();
                long t1 = after.getTimestamp().getTime();
                double v0 = TypeUtilities.toDouble(before.getValue());
                double v1 = TypeUtilities.toDouble(after.getValue());
                double value = t1 == t0 ? v1 : v0 + (v1 - v0) * (time - t0) / (t1 - t0);
                return new BasicQualifiedValue(value, before.getQuality(), new Date(time));
            }
        };
    }
}
