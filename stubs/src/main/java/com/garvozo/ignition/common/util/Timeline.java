// Stand-in for the host platform: time segments, such as those in which a path has data. A
// time-of-day timeline repeats its segments (milliseconds after local midnight) every day.
package com.garvozo.ignition.common.util;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps half-open [start, end) segments of epoch milliseconds or, for a parsed time-of-day
 * timeline, of milliseconds after local midnight in the system zone, measured from the given
 * time's day.
 */
public class Timeline {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public record Segment(long start, long end) {
    }

    public enum TimelineStyle {
        TimeOfDay
    }

    /**
     * Reads "HH:mm-HH:mm" ranges separated by commas.
     */
    public interface TimelineParser {

        Timeline parse(String text);
    }

    private final List<Segment> segments = new ArrayList<>();
    private final boolean timeOfDay;

    public Timeline() {
        this(false);
    }

    private Timeline(boolean timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public static TimelineParser createParser(TimelineStyle style) {
        return text -> {
            Timeline timeline = new Timeline(true);
            for (String range : text.split(",")) {
                String[] ends = range.trim().split("-");
                if (ends.length != 2) {
                    throw new IllegalArgumentException("Not a time range: " + range);
                }
                timeline.addSegment(LocalTime.parse(ends[0].trim()).toSecondOfDay() * 1000L,
                    LocalTime.parse(ends[1].trim()).toSecondOfDay() * 1000L);
            }
            return timeline;
        };
    }

    public void addSegment(long start, long end) {
        segments.add(new Segment(start, end));
    }

    public boolean contains(long time) {
        long t = timeOfDay ? time - midnight(time) : time;
        return segments.stream().anyMatch(s -> t >= s.start() && t < s.end());
    }

    /**
     * The first segment start or end at or after the time, or Long.MAX_VALUE when there is none.
     */
    public long nextEvent(long time) {
        if (!timeOfDay) {
            return segments.stream()
                .flatMap(s -> java.util.stream.Stream.of(s.start(), s.end()))
                .filter(t -> t >= time)
                .min(Long::compare)
                .orElse(Long.MAX_VALUE);
        }
        long midnight = midnight(time);
        long next = Long.MAX_VALUE;
        for (Segment s : segments) {
            for (long offset : new long[]{s.start(), s.end()}) {
                long at = midnight + offset;
                // An offset already passed today moves to the same offset tomorrow.
                next = Math.min(next, at >= time ? at : at + DAY_MS);
            }
        }
        return next;
    }

    private static long midnight(long time) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault())
            .truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
    }
}
