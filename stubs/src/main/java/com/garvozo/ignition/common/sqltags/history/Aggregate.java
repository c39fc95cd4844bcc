// Stand-in for the host platform: an aggregation function as the legacy history API names it.
package com.garvozo.ignition.common.sqltags.history;

public interface Aggregate {

    int getId();

    String getName();

    String getDesc();
}
