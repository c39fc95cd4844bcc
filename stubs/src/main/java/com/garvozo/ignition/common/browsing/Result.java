// Stand-in for the host platform: one entry of a browse.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.PropertySet;

public interface Result {

    QualifiedPath getPath();

    boolean hasChildren();

    Path getDisplayPath();

    String getType();

    PropertySet getMetadata();
}
