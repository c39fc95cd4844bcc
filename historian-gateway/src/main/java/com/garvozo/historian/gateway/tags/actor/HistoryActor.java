package com.garvozo.historian.gateway.tags.actor;

import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;

/**
 * The interface used as the "actor" for historizing tag value changes.
 */
public interface HistoryActor extends TagActor {

    /**
     * configure the actor with the parent tag group settings.
     * @param group the tag group.
     */
    public void configureGroupSettings(TagGroup group);

    /**
     * Notifies actor of processing block state.
     */
    default void onProcessingBlocked(boolean isBlocked){

    }

}
