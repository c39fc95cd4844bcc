// Stand-in for the host platform: where a stored value's timestamp comes from.
package com.garvozo.ignition.common.sqltags.model.types;

public enum TimestampSource {
    Value, System
}
