// Stand-in for the host platform: a part of a tag's evaluation that each new value passes through.
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

public interface TagActor {

    ActorClassification actorClassification();

    void initialize(NodeContext context, BoundPropertySet configuration);

    /**
     * Takes a changed configuration; false when the actor must be made anew for it.
     */
    boolean attemptConfiguration(NodeContext context, VersionedPropertySet configuration);

    QualifiedValue processValue(QualifiedValue value);

    void destroy(NodeContext context, ShutdownReason reason);

    void addBrowseTraits(NodeDescription.NodeDescriptionBuilder description);
}
