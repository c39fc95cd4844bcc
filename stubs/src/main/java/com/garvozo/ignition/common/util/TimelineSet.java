// Stand-in for the host platform: one timeline per queried path, in path order.
package com.garvozo.ignition.common.util;

import java.util.List;

public record TimelineSet(List<Timeline> timelines) {

    /**
     * How many of the timelines hold the time.
     */
    public int hitCount(long time) {
        return (int) timelines.stream().filter(timeline -> timeline.contains(time)).count();
    }

    public long nextEvent(long time) {
        return timelines.stream().mapToLong(timeline -> timeline.nextEvent(time)).min().orElse(Long.MAX_VALUE);
    }

    /**
     * Adds the other set's timelines to this one's.
     */
    public void merge(TimelineSet other) {
        if (other != null) {
            timelines.addAll(other.timelines());
        }
    }
}
