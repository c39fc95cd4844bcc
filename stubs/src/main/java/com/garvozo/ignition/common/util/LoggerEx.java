// Stand-in for the host platform: a named logger with printf-style methods and MDC context, over log4j.
package com.garvozo.ignition.common.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.Priority;

/**
 * Wraps a log4j Logger named by joining the name parts with dots; every message goes through log,
 * which checks the level first and writes the builder's context map in front of the text, and
 * sub-loggers share that map.
 */
public class LoggerEx {

    private final Logger logger;
    private final Map<String, String> context;

    private LoggerEx(Logger logger, Map<String, String> context) {
        this.logger = logger;
        this.context = context;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private final Map<String, String> context = new LinkedHashMap<>();

        public Builder mdcContext(String key, Object value) {
            context.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Keys and values taking turns.
         */
        public Builder mdcContext(Object[] keysAndValues) {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                mdcContext(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
            }
            return this;
        }

        public Builder identObject(Object ident) {
            return mdcContext("ident", ident);
        }

        public LoggerEx build(String... nameParts) {
            return new LoggerEx(Logger.getLogger(String.join(".", nameParts)), context);
        }

        public LoggerEx build(Class<?> owner) {
            return build(owner.getSimpleName());
        }
    }

    /**
     * Puts a value into the logging context until the returned closable is closed.
     */
    public MDCClosable mdcPutClosable(String key, String value) {
        MDC.put(key, value);
        return () -> MDC.remove(key);
    }

    public interface MDCClosable extends AutoCloseable {
        @Override
        void close();
    }

    public LoggerEx createSubLogger(String name) {
        return new LoggerEx(Logger.getLogger(logger.getName() + "." + name), context);
    }

    public LoggerEx createSubLogger(Class<?> owner) {
        return createSubLogger(owner.getSimpleName());
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void log(Priority level, String message, Throwable error) {
        if (logger.isEnabledFor(level)) {
            // The context is not put in the MDC: with ident x, the message "started" is logged as
            // "{ident=x} started".
            logger.log(level, context.isEmpty() ? message : context + " " + message, error);
        }
    }

    private void logf(Priority level, String format, Object... args) {
        if (logger.isEnabledFor(level)) {
            // A Throwable as the last argument is logged as the error and left out of the
            // formatting.
            Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable t ? t : null;
            Object[] formatArgs = error == null ? args : Arrays.copyOf(args, args.length - 1);
            log(level, String.format(format, formatArgs), error);
        }
    }

    public void trace(String message) {
        log(org.apache.log4j.Level.TRACE, message, null);
    }

    public void trace(String message, Throwable error) {
        log(org.apache.log4j.Level.TRACE, message, error);
    }

    public void tracef(String format, Object... args) {
        logf(org.apache.log4j.Level.TRACE, format, args);
    }

    public void debug(String message) {
        log(org.apache.log4j.Level.DEBUG, message, null);
    }

    public void debug(String message, Throwable error) {
        log(org.apache.log4j.Level.DEBUG, message, error);
    }

    public void debugf(String format, Object... args) {
        logf(org.apache.log4j.Level.DEBUG, format, args);
    }

    public void info(String message) {
        log(org.apache.log4j.Level.INFO, message, null);
    }

    public void infof(String format, Object... args) {
        logf(org.apache.log4j.Level.INFO, format, args);
    }

    public void warn(String message) {
        log(org.apache.log4j.Level.WARN, message, null);
    }

    public void warn(String message, Throwable error) {
        log(org.apache.log4j.Level.WARN, message, error);
    }

    public void warnf(String format, Object... args) {
        logf(org.apache.log4j.Level.WARN, format, args);
    }

    public void error(String message) {
        log(org.apache.log4j.Level.ERROR, message, null);
    }

    public void error(String message, Throwable error) {
        log(org.apache.log4j.Level.ERROR, message, error);
    }

    public void errorf(String format, Object... args) {
        logf(org.apache.log4j.Level.ERROR, format, args);
    }
}
