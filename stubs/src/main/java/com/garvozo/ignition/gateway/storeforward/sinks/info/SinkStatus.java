// Stand-in for the host platform: whether a sink takes data.
package com.garvozo.ignition.gateway.storeforward.sinks.info;

public enum SinkStatus {
    ACCEPTING, NOT_ACCEPTING
}
