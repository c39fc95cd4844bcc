// Stand-in for the host platform: the built-in aggregation modes.
package com.garvozo.ignition.common.sqltags.history;

public enum AggregationMode implements Aggregate {
    Average("Time-weighted average"),
    MinMax("Minimum and maximum"),
    LastValue("Last value"),
    SimpleAverage("Simple average"),
    Sum("Sum"),
    Minimum("Minimum"),
    Maximum("Maximum"),
    DurationOn("Time spent non-zero"),
    DurationOff("Time spent zero"),
    CountOn("Transitions to non-zero"),
    CountOff("Transitions to zero"),
    Count("Count of values"),
    Range("Maximum minus minimum"),
    Variance("Variance"),
    StdDev("Standard deviation"),
    PctGood("Percent of time good"),
    PctBad("Percent of time bad");

    private final String desc;

    AggregationMode(String desc) {
        this.desc = desc;
    }

    @Override
    public int getId() {
        return ordinal();
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public static AggregationMode fromId(int id) {
        return id >= 0 && id < values().length ? values()[id] : null;
    }
}
