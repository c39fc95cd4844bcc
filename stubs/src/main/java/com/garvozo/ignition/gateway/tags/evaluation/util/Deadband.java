// Stand-in for the host platform: decides whether a new value differs enough from the last one.
package com.garvozo.ignition.gateway.tags.evaluation.util;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Objects;

public final class Deadband implements Diagnosable {

    public record Result(boolean isChanged) {
    }

    /**
     * Any difference counts.
     */
    public static final Deadband NO_DEADBAND = new Deadband(0, false);

    private final double deadband;
    private final boolean integer;

    private Deadband(double deadband, boolean integer) {
        this.deadband = deadband;
        this.integer = integer;
    }

    /**
     * A deadband of the value itself; for whole numbers it is rounded down.
     */
    public static Deadband createAbsolute(double deadband, boolean integer) {
        return new Deadband(integer ? Math.floor(deadband) : deadband, integer);
    }

    /**
     * A deadband of a percent of the engineering range.
     */
    public static Deadband createPercent(Double low, Double high, double percent) {
        double range = Math.abs(Objects.requireNonNullElse(high, 100.0) - Objects.requireNonNullElse(low, 0.0));
        return new Deadband(range * percent / 100.0, false);
    }

    /**
     * A change of quality, or of a value that is no number, always counts; a number counts when
     * it moved by more than the deadband.
     */
    public Result hasChanged(QualifiedValue last, QualifiedValue current) {
        if (last == null || !Objects.equals(last.getQuality(), current.getQuality())) {
            return new Result(true);
        }
        Object a = last.getValue();
        Object b = current.getValue();
        if (a instanceof Number && b instanceof Number) {
            double diff = Math.abs(TypeUtilities.toDouble(b) - TypeUtilities.toDouble(a));
            return new Result(deadband == 0 ? diff != 0 : diff > deadband);
        }
        return new Result(!Objects.equals(a, b));
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Deadband", deadband);
    }

    @Override
    public String toString() {
        return "deadband=" + deadband + (integer ? " (integer)" : "");
    }
}
