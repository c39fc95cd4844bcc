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
}
