// Stand-in for the host platform: how a deadband is measured.
package com.garvozo.ignition.common.sqltags.model.types;

public enum DeadbandMode {
    Off, Absolute, Percent
}
