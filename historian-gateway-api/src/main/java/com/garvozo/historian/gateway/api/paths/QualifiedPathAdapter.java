/*
 * Turns a qualified path into a normalized form paired with the original.
 */
package com.garvozo.historian.gateway.api.paths;

import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;

public interface QualifiedPathAdapter {

    /**
     * Identity adapter: the path is paired with itself, unchanged.
     */
    QualifiedPathAdapter DEFAULT = path -> AdaptedQualifiedPath.pair(path, path);

    AdaptedQualifiedPath normalize(QualifiedPath path) throws InvalidQualifiedPathException;
}
