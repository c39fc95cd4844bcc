// Stand-in for the host platform: the path of a tag, "[source]folder/name".
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.Path;

public interface TagPath extends Path {

    /**
     * The tag provider's name.
     */
    String getSource();

    /**
     * The gateway's system name, or null for the local gateway.
     */
    String getSystem();

    /**
     * The path without its source.
     */
    String toStringPartial();
}
