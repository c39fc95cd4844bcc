// Stand-in for the host platform: value coercion between the tag data types' Java classes.
package com.garvozo.ignition.common;

import java.util.Date;

public final class TypeUtilities {

    private TypeUtilities() {
    }

    public static long toLong(Object value) {
        return toNumber(value).longValue();
    }

    public static double toDouble(Object value) {
        return toNumber(value).doubleValue();
    }

    /**
     * Null reads as 0; text that is no number cannot be cast.
     */
    public static int toInteger(Object value) {
        try {
            return value == null ? 0 : coerce(value, Integer.class);
        } catch (NumberFormatException e) {
            throw new ClassCastException("Not an integer: " + value);
        }
    }

    public static boolean toBool(Object value) {
        return Boolean.TRUE.equals(coerce(value, Boolean.class));
    }

    public static String toStringLocalized(Object value) {
        return value == null ? null : value.toString();
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number n) {
            return n;
        }
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (value instanceof Date d) {
            return d.getTime();
        }
        if (value == null) {
            return 0;
        }
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(s) ? 1 : 0;
        }
        return Double.parseDouble(s);
    }

    /**
     * Converts the value to the target class; null stays null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T coerce(Object value, Class<T> target) {
        if (value == null || target.isInstance(value)) {
            return (T) value;
        }
        Object result;
        if (target == String.class) {
            result = toStringLocalized(value);
        } else if (target == Boolean.class || target == boolean.class) {
            result = value instanceof String s ? Boolean.parseBoolean(s.trim()) : toDouble(value) != 0;
        } else if (target == Date.class) {
            result = new Date(toLong(value));
        } else if (target == Double.class || target == double.class) {
            result = toDouble(value);
        } else if (target == Float.class || target == float.class) {
            result = (float) toDouble(value);
        } else if (target == Long.class || target == long.class) {
            result = value instanceof Double || value instanceof Float ? Math.round(toDouble(value)) : toLong(value);
        } else if (target == Integer.class || target == int.class) {
            result = (int) (value instanceof Double || value instanceof Float ? Math.round(toDouble(value)) : toLong(value));
        } else if (target == Short.class || target == short.class) {
            result = (short) toLong(value);
        } else if (target == Byte.class || target == byte.class) {
            result = (byte) toLong(value);
        } else if (target == Object.class) {
            result = value;
        } else {
            throw new ClassCastException("Cannot coerce " + value.getClass().getName() + " to " + target.getName());
        }
        return (T) result;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String toString(Object value) {
        return toStringLocalized(value);
    }

    /**
     * Like coerce, for callers that hold the target class only as a Class of any type.
     */
    public static Object coerceNullSafe(Object value, Class<?> target) {
        return value == null ? null : coerce(value, target);
    }

    /**
     * A date from a date, epoch milliseconds, or text: milliseconds, an ISO-8601 instant, or
     * "yyyy-MM-dd HH:mm:ss[.SSS]" in the gateway's time zone.
     */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number n) {
            return new Date(n.longValue());
        }
        String text = value.toString().trim();
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return Date.from(java.time.Instant.parse(text));
        } catch (java.time.format.DateTimeParseException e) {
            return Date.from(java.time.LocalDateTime.parse(text.replace(' ', 'T'))
                .atZone(java.time.ZoneId.systemDefault()).toInstant());
        }
    }
}
