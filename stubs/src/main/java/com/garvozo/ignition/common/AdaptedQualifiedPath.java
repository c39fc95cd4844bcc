// Stand-in for the host platform: a normalized path that remembers the path it was made from.
package com.garvozo.ignition.common;

public class AdaptedQualifiedPath extends QualifiedPath {

    private final QualifiedPath originalPath;

    private AdaptedQualifiedPath(QualifiedPath adapted, QualifiedPath originalPath) {
        super(adapted);
        this.originalPath = originalPath;
    }

    public static AdaptedQualifiedPath pair(QualifiedPath adapted, QualifiedPath originalPath) {
        return new AdaptedQualifiedPath(adapted, originalPath);
    }

    /**
     * Follows the originals back to the first path that was not itself adapted.
     */
    public QualifiedPath getDeepestOriginalPath() {
        QualifiedPath path = originalPath;
        while (path instanceof AdaptedQualifiedPath adapted) {
            path = adapted.originalPath;
        }
        return path;
    }
}
