// Stand-in for the host platform: makes the actors of one kind for the tags its configuration applies to.
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Set;

public interface TagActorFactory {

    ActorClassification getActorClassification();

    void configureTagModel(MutableConfigurationPropertyModel model);

    void configureTagGroupModel(MutableConfigurationPropertyModel model);

    /**
     * The properties whose change reconfigures the actors.
     */
    Set<Property<?>> getMonitoredProperties();

    void startup(GatewayContext context);

    void shutdown();

    boolean isApplicable(PropertySet configuration);

    void addBrowseTraits(NodeDescription.NodeDescriptionBuilder description, PropertySet configuration);

    TagActor create(NodeContext context, PropertySet configuration);
}
