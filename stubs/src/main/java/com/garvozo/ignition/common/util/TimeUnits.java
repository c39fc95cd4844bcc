// Stand-in for the host platform: the time units settings are given in.
package com.garvozo.ignition.common.util;

public enum TimeUnits {
    MS(1L),
    SEC(1_000L),
    MIN(60_000L),
    HOUR(3_600_000L),
    DAY(86_400_000L),
    WEEK(604_800_000L),
    MONTH(2_629_800_000L),
    YEAR(31_557_600_000L);

    private final long milliMultiplier;

    TimeUnits(long milliMultiplier) {
        this.milliMultiplier = milliMultiplier;
    }

    public long getMilliMultiplier() {
        return milliMultiplier;
    }

    public static long toMillis(double amount, TimeUnits units) {
        return Math.round(amount * units.milliMultiplier);
    }
}
