// Stand-in for the host platform: a tag provider of this gateway.
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;

import java.util.Optional;

public interface GatewayTagProvider extends TagProvider {

    /**
     * The provider's own history, when it keeps one.
     */
    Optional<TagHistoryQueryInterface> getHistoryQueryInterface();
}
