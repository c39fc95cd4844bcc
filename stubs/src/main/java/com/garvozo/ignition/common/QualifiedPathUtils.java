// Stand-in for the host platform: conversions from script and tag path strings to qualified paths.
package com.garvozo.ignition.common;

public final class QualifiedPathUtils {

    private QualifiedPathUtils() {
    }

    /**
     * A string that parses as a qualified path is taken as one. Otherwise it is a tag path,
     * "[source]path" or just "path": the source names the tag provider, or the history provider
     * when {@code isHistorical}, and defaults to {@code defaultProvider}. A non-null
     * {@code historyProvider} is put in front as the path's historian.
     */
    public static QualifiedPath toPathFromStringPath(String stringPath, String historyProvider, String systemName,
                                                     String defaultProvider, boolean isHistorical) {
        QualifiedPath qualified = stringPath.startsWith("[") ? null : QualifiedPath.parseSafe(stringPath);
        int slash = stringPath.indexOf('/');
        if (qualified != null && !stringPath.isEmpty() && (slash < 0 || slash > stringPath.indexOf(':'))) {
            return qualified;
        }
        String source = defaultProvider;
        String tag = stringPath;
        if (stringPath.startsWith("[") && stringPath.indexOf(']') > 0) {
            source = stringPath.substring(1, stringPath.indexOf(']'));
            tag = stringPath.substring(stringPath.indexOf(']') + 1);
        }
        QualifiedPath path = new QualifiedPath();
        if (historyProvider != null) {
            path = path.extend("histprov", historyProvider);
        }
        if (systemName != null) {
            path = path.extend("sys", systemName);
        }
        if (source != null) {
            path = path.extend(isHistorical ? "histprov" : "prov", source);
        }
        return path.extend("tag", tag);
    }

    /**
     * Reads a path in its historical string form: a qualified path, or a "[historian]path" tag path.
     */
    public static QualifiedPath toPathFromHistoricalString(String historicalPath) {
        return toPathFromStringPath(historicalPath, null, null, null, true);
    }
}
