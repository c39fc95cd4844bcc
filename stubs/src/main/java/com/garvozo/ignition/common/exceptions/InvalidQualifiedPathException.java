// Stand-in for the host platform: a path that is not valid where it is used.
package com.garvozo.ignition.common.exceptions;

import com.garvozo.ignition.common.QualifiedPath;

public class InvalidQualifiedPathException extends RuntimeException {

    public InvalidQualifiedPathException(QualifiedPath path) {
        super("Invalid qualified path: " + path);
    }
}
