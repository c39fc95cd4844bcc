// Stand-in for the host platform: a provider's tag groups; each runs its registered tasks at its rate.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

public interface TagGroupManager {

    /**
     * Adds the listener to the named group and gives the group (null when there is none).
     */
    TagGroup addListener(String groupName, TagGroupListener listener);

    void removeListener(String groupName, TagGroupListener listener);

    GroupTaskHandle registerTask(String groupName, GroupTask task);
}
