// Stand-in for the host platform: how an aggregated query fills a window without values.
package com.garvozo.ignition.common;

public enum FillMode {
    DERIVED, NONE, NULL, PREV, LINEAR
}
