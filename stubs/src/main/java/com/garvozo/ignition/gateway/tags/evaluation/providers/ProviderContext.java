// Stand-in for the host platform: the tag provider a tag belongs to.
package com.garvozo.ignition.gateway.tags.evaluation.providers;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;

public interface ProviderContext {

    String getName();

    GatewayContext getGatewayContext();

    TagGroupManager getTagGroupManager();
}
