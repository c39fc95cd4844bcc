// Stand-in for the host platform: a named tag group, its rate and its other settings.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;

public class TagGroup extends BasicPropertySet {

    private final String name;
    private final int rate;

    public TagGroup(String name, int rate, PropertySet settings) {
        super(settings);
        this.name = name;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    /**
     * The execution rate in ms.
     */
    public int getRate() {
        return rate;
    }
}
