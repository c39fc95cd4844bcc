// Stand-in for the host platform: throttled logging, at most once a minute per message; repeats
// inside the minute go out at the quiet level when one is given.
package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public final class LogUtil {

    private static final long MINUTE = 60_000;
    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private LogUtil() {
    }

    public static void logOncePerMinute(LoggerEx logger, Level level, String message) {
        logOncePerMinute(logger, level, null, message, null);
    }

    public static void logOncePerMinute(LoggerEx logger, Level level, Level quietLevel, String message) {
        logOncePerMinute(logger, level, quietLevel, message, null);
    }

    public static void logOncePerMinute(LoggerEx logger, Level level, Level quietLevel, String message, Throwable error) {
        long now = System.currentTimeMillis();
        String key = logger.getLogger().getName() + "|" + message;
        Long last = LAST_LOGGED.get(key);
        if (last == null || now - last >= MINUTE) {
            LAST_LOGGED.put(key, now);
            logger.log(level, message, error);
        } else if (quietLevel != null) {
            logger.log(quietLevel, message, error);
        }
    }
}
