// Stand-in for the host platform: the level of a reported event.
package com.garvozo.ignition.common.logging;

public enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR
}
