// Stand-in for the host platform: told of a tag group's changes.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

public interface TagGroupListener {

    void onGroupModified(TagGroup group);

    void onGroupDeleted(TagGroup group);

    void onGroupLeaseStateChanged(TagGroup group, boolean hasLease);

    void requestEvaluation(TagGroup group);
}
