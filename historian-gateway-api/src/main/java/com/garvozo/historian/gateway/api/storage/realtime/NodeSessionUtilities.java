package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.ignition.common.QualifiedPath;

import java.util.Objects;

/**
 * Utility class containing common functionality shared between different NodeSession implementations.
 * 
 * <p>This class centralizes common logic patterns that are used across multiple NodeSession
 * implementations to ensure consistent behavior.
 * 
 */
public final class NodeSessionUtilities {

    /** Private constructor to prevent instantiation of utility class. */
    private NodeSessionUtilities() {}

    /**
     * Validates that a TemporalPoint's source path matches the expected source path.
     *
     * @param expectedSource The expected source path for this NodeSession
     * @param temporalPoint The incoming TemporalPoint to validate
     * @throws SourcePathMismatchException if the paths don't match
     * @throws NullPointerException if temporalPoint is null
     */
    public static void assertSourceMatches(final QualifiedPath expectedSource, TemporalPoint<?, ?> temporalPoint) {
        // A null point throws NullPointerException, not a mismatch.
        Objects.requireNonNull(temporalPoint, "TemporalPoint cannot be null");
        
        QualifiedPath actualSource = temporalPoint.source();
        // Objects.equals means that when both paths are null they count as a match.
        if (!Objects.equals(actualSource, expectedSource)) {
            // The message names the point's type, so data, metadata and change-point mismatches
            // can be told apart.
            String message = "Source path mismatch for %s: expected '%s' but got '%s'".formatted(temporalPoint.type(), expectedSource, actualSource);
            throw new SourcePathMismatchException(message, expectedSource, actualSource);
        }
    }
}
