// Stand-in for the host platform: what a tag browse says of a tag.
package com.garvozo.ignition.common.tags.browsing;

import java.util.LinkedHashSet;
import java.util.Set;

public record NodeDescription(Set<NodeAttribute> attributes) {

    public static class NodeDescriptionBuilder {

        private final Set<NodeAttribute> attributes = new LinkedHashSet<>();

        public NodeDescriptionBuilder attributes(NodeAttribute... attributes) {
            this.attributes.addAll(Set.of(attributes));
            return this;
        }

        public NodeDescription build() {
            return new NodeDescription(Set.copyOf(attributes));
        }
    }
}
