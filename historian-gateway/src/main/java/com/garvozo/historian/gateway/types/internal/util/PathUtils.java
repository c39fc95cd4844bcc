/*
 * Turns tag path strings into QualifiedPath values that carry both a prov and a tag component. It
 * does this either by matching the bracketed form or by checking a path that QualifiedPath parsed.
 */
package com.garvozo.historian.gateway.types.internal.util;

import com.garvozo.ignition.common.QualifiedPath;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class PathUtils {
    /**
     * Formats to a pattern with named groups prov and tag. For example, "[default]Folder/Tag"
     * gives prov "default" and tag "Folder/Tag". Because the first group is greedy, "[a]b]c" gives
     * prov "a]b" and tag "c".
     */
    public static final Pattern OLD_TAGPATH_PATTERN = Pattern.compile("\\[(?<%s>.+)\\](?<%s>.+)".formatted(
            "prov",
            "tag"
    ));

    /**
     * matches() needs the whole string to fit the pattern. A string with no leading bracketed
     * part, or with an empty part such as "[]x", throws IllegalArgumentException.
     */
    public static QualifiedPath convertToV5QualifiedPath(String tagPath) {
        Matcher matcher = OLD_TAGPATH_PATTERN.matcher(tagPath);
        if (matcher.matches()) {
            return new QualifiedPath().extend("prov", matcher.group("prov"))
                    .extend("tag", matcher.group("tag"));
        } else {
            throw new IllegalArgumentException("Invalid tagpath: " + tagPath);
        }
    }

    @Nullable
    public static QualifiedPath stringToQualifiedPath(String s) {
        QualifiedPath path =  QualifiedPath.parseSafe(s);

        //verify path has both prov and tag segments
        if (path != null && path.hasPathComponent("prov")
                && path.hasPathComponent("tag")) {
            return path;
        }

        return null;
    }
}
