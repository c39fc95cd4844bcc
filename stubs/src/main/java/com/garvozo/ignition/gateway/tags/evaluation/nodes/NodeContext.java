// Stand-in for the host platform: the tag an actor belongs to.
package com.garvozo.ignition.gateway.tags.evaluation.nodes;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

public interface NodeContext {

    TagPath getPath();

    ProviderContext getProviderContext();
}
