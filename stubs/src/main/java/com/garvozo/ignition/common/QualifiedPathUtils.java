// Stand-in for the host platform: conversions from script and tag path strings to qualified paths.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.function.Supplier;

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

    /**
     * A realtime tag path as a qualified path: "sys" when the tag names its gateway, "prov", "tag".
     */
    public static QualifiedPath fromTagPath(TagPath tagPath) {
        QualifiedPath path = new QualifiedPath();
        if (tagPath.getSystem() != null) {
            path = path.extend("sys", tagPath.getSystem());
        }
        return path.extend("prov", tagPath.getSource()).extend("tag", tagPath.toStringPartial());
    }

    /**
     * A tag path as a qualified path; the same as {@link #fromTagPath(TagPath)}.
     */
    public static QualifiedPath fromTagPathNew(TagPath tagPath) {
        return fromTagPath(tagPath);
    }

    /**
     * A legacy historical tag path, "[historian/driver]path", as a qualified path: "histprov",
     * "drv" when the source names one, "tag".
     */
    public static QualifiedPath fromHistoricalTagPathNew(TagPath tagPath) {
        String source = tagPath.getSource();
        int slash = source.indexOf('/');
        QualifiedPath path = QualifiedPath.of("histprov", slash < 0 ? source : source.substring(0, slash));
        if (slash >= 0) {
            path = path.extend("drv", source.substring(slash + 1));
        }
        return path.extend("tag", tagPath.toStringPartial());
    }

    /**
     * The tag path of a realtime qualified path; the provider comes from "prov", else from the
     * part of a "system:provider" driver after the colon.
     */
    /**
     * The tag path a qualified path names; the same as {@link #toTagPath(QualifiedPath)}.
     */
    public static TagPath toTagPathNew(QualifiedPath path) {
        return toTagPath(path);
    }

    public static com.garvozo.ignition.common.sqltags.model.TagPath toTagPath(QualifiedPath path) {
        String provider = path.getPathComponent("prov");
        String driver = path.getPathComponent("drv");
        if (provider == null && driver != null) {
            provider = driver.substring(driver.indexOf(':') + 1);
        }
        return new BasicTagPath(path.getPathComponent("sys"), provider, path.getPathComponent("tag"));
    }

    /**
     * The system and provider a legacy driver names: "system:provider", or "system" with the
     * provider given apart. A blank system is this gateway.
     */
    public static QualifiedPath systemSchemaFromDriverSchema(String driver, Supplier<String> systemName, String provider) {
        String system = driver == null ? "" : driver;
        int colon = system.indexOf(':');
        if (colon >= 0) {
            provider = system.substring(colon + 1);
            system = system.substring(0, colon);
        }
        QualifiedPath path = QualifiedPath.of("sys", system.isBlank() ? systemName.get() : system);
        return provider == null ? path : path.extend("prov", provider);
    }
}
