// Stand-in for the host platform: the kinds of tag actors.
package com.garvozo.ignition.gateway.tags.evaluation;

public enum ActorClassification {
    HISTORY
}
