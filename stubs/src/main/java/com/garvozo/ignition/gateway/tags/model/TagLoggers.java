// Stand-in for the host platform: the loggers of the tag system.
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.util.LoggerEx;

public final class TagLoggers {

    public static final LoggerEx EXEC_ACTORS = LoggerEx.newBuilder().build("tags.exec.actors");

    private TagLoggers() {
    }
}
