// Stand-in for the host platform: turns a module's records of the old internal config database
// into resources, once, when the gateway moves to resource-based config.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.DecodedResource;

import java.util.List;

public interface IdbMigrationStrategy {

    ResourceType getResourceType();

    /**
     * The resources that the records stand for; the host adds them to the config.
     */
    List<DecodedResource<?>> migrate();
}
