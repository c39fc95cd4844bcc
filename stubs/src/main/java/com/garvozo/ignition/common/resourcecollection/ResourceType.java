// Stand-in for the host platform: the type of a configuration resource, by module and name.
package com.garvozo.ignition.common.resourcecollection;

public record ResourceType(String moduleId, String typeId) {

    @Override
    public String toString() {
        return moduleId + "/" + typeId;
    }
}
