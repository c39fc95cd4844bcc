// Stand-in for the host platform: the time segments in which a path has data.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.List;

public class Timeline {

    public record Segment(long start, long end) {
    }

    private final List<Segment> segments = new ArrayList<>();

    public void addSegment(long start, long end) {
        segments.add(new Segment(start, end));
    }

    public List<Segment> getSegments() {
        return segments;
    }
}
