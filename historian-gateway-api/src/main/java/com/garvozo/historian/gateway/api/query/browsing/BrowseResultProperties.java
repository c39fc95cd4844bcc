package com.garvozo.historian.gateway.api.query.browsing;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.time.Instant;

/**
 * Property keys under which RootBrowsePublisher stores a node's creation and retirement times in
 * its result metadata.
 */
public final class BrowseResultProperties {
    /**
     * The time at which this item began reporting values.
     */
    public static final Property<Instant> CREATED_TIME = new BasicProperty<>("createdTime",
        Instant.class);

    /**
     * The time at which the history of this item ends.
     */
    public static final Property<Instant> RETIRED_TIME = new BasicProperty<>("retiredTime",
        Instant.class);

}
