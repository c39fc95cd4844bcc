package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.ignition.common.QualifiedPath;

/**
 * Mismatched source paths in a NodeSession context.
 * 
 * <p>This exception indicates that a TemporalPoint or DataPoint arrived with a source
 * path that doesn't match the expected path for this NodeSession. This is considered a hard 
 * mismatch as each NodeSession is bound to exactly one source path for its lifetime in order to prevent 
 * potential data integrity issues.
 * 
 */
public class SourcePathMismatchException extends RuntimeException {

    /**
     * Both paths are kept so callers can inspect them without parsing the message. Either one may
     * be null.
     */
    private final QualifiedPath expectedPath;
    private final QualifiedPath actualPath;

    /**
     * Creates a new SourcePathMismatchException.
     *
     * @param expectedPath The expected source path for this NodeSession
     * @param actualPath The incoming item's source path
     */
    public SourcePathMismatchException(QualifiedPath expectedPath, QualifiedPath actualPath) {
        // The default message puts the expected path first, then the actual one.
        super("Source path mismatch: expected '%s' but got '%s'".formatted(expectedPath, actualPath));
        this.expectedPath = expectedPath;
        this.actualPath = actualPath;
    }

    /**
     * Creates a new SourcePathMismatchException with a custom message.
     *
     * @param message The detailed error message
     * @param expectedPath The expected source path for this NodeSession
     * @param actualPath The incoming item's source path
     */
    public SourcePathMismatchException(String message, QualifiedPath expectedPath, QualifiedPath actualPath) {
        super(message);
        this.expectedPath = expectedPath;
        this.actualPath = actualPath;
    }

    /**
     * Gets the expected source path for this NodeSession.
     *
     * @return The expected source path
     */
    public QualifiedPath getExpectedPath() {
        return expectedPath;
    }

    /**
     * Gets the actual source path from the incoming item that caused this exception.
     *
     * @return The actual source path
     */
    public QualifiedPath getActualPath() {
        return actualPath;
    }
}
