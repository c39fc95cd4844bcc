// Stand-in for the host platform: display formatting.
package com.garvozo.ignition.common;

public final class FormatUtil {

    private FormatUtil() {
    }

    public static String formatDurationSince(long startMillis) {
        return formatDuration(System.currentTimeMillis() - startMillis);
    }

    public static String formatDuration(long millis) {
        return millis + " ms";
    }

    /**
     * The date with its time to the millisecond and its time zone.
     */
    public static String formatDateFull(java.util.Date date) {
        return date == null ? "null"
            : java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z")
                .format(date.toInstant().atZone(java.time.ZoneId.systemDefault()));
    }
}
