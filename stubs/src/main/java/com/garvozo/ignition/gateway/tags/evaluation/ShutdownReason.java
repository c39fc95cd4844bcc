// Stand-in for the host platform: why a tag actor is destroyed.
package com.garvozo.ignition.gateway.tags.evaluation;

public enum ShutdownReason {
    Normal, Deleted
}
