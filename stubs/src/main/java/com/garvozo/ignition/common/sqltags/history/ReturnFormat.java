// Stand-in for the host platform: the shape of a history query's dataset.
package com.garvozo.ignition.common.sqltags.history;

public enum ReturnFormat {
    Wide, Tall, Calculations
}
