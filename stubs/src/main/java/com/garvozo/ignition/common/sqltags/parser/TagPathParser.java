// Stand-in for the host platform: the legacy history API's reader of tag paths, "[provider]folder/tag".
package com.garvozo.ignition.common.sqltags.parser;

import com.garvozo.ignition.common.tags.paths.BasicTagPath;

public final class TagPathParser {

    private TagPathParser() {
    }

    /**
     * The path, or null when it cannot be read.
     */
    public static BasicTagPath parseSafe(String path) {
        return com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parseSafe(path);
    }
}
