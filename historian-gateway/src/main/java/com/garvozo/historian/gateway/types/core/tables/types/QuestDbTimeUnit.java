/*
 * Pairs each supported time unit with its java.time ChronoUnit and a one-character period code.
 */
package com.garvozo.historian.gateway.types.core.tables.types;

import java.time.temporal.ChronoUnit;

public enum QuestDbTimeUnit {
    HOUR(ChronoUnit.HOURS, 'h'),
    DAY(ChronoUnit.DAYS, 'd'),
    WEEK(ChronoUnit.WEEKS, 'w'),
    /**
     * MONTH is the only uppercase code, so callers must keep the char's case.
     */
    MONTH(ChronoUnit.MONTHS, 'M'),
    YEAR(ChronoUnit.YEARS, 'y');

    private final ChronoUnit chronoUnit;
    private final char period;

    QuestDbTimeUnit(ChronoUnit chronoUnit, char period) {
        this.chronoUnit = chronoUnit;
        this.period = period;
    }

    public ChronoUnit getChronoUnit() {
        return chronoUnit;
    }

    public char getPeriod() {
        return period;
    }
}
