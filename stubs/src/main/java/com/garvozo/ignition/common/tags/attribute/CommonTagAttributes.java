// Stand-in for the host platform: the common marks of browsed tags.
package com.garvozo.ignition.common.tags.attribute;

import com.garvozo.ignition.common.tags.browsing.NodeAttribute;

public final class CommonTagAttributes {

    public static final NodeAttribute History = new NodeAttribute("history");

    private CommonTagAttributes() {
    }
}
