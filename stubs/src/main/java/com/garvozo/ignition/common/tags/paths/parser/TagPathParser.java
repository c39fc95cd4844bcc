// Stand-in for the host platform: reads tag paths, "[provider]folder/tag"; the provider may also
// be given apart.
package com.garvozo.ignition.common.tags.paths.parser;

import com.garvozo.ignition.common.tags.paths.BasicTagPath;

public final class TagPathParser {

    private TagPathParser() {
    }

    /**
     * The path, or null when it cannot be read.
     */
    public static BasicTagPath parseSafe(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        String text = path.trim();
        if (!text.startsWith("[")) {
            return new BasicTagPath(null, null, text);
        }
        int close = text.indexOf(']');
        return close < 0 ? null : new BasicTagPath(null, text.substring(1, close), text.substring(close + 1));
    }

    /**
     * The path in the given provider, unless the path names its own.
     */
    public static BasicTagPath parseSafe(String provider, String path) {
        BasicTagPath parsed = parseSafe(path);
        return parsed == null || parsed.getSource() != null ? parsed : new BasicTagPath(null, provider, parsed.toStringPartial());
    }
}
