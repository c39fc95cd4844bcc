/*
 * Normalizes a qualified path with the standard historian adapter and then removes its sys
 * component. The result is paired with the caller's unaltered path, so both forms travel together.
 */
package com.garvozo.historian.gateway.types.internal.util;

import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.historian.gateway.api.paths.StandardHistorianPathAdapter;
import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.exceptions.InvalidQualifiedPathException;

/**
 * Internal Historian assumes that paths are fully qualified, but internally it does not deal with sys provider.
 */
public record SysOmittingHistorianPathAdapter() implements QualifiedPathAdapter {
    /**
     * The record has no components, so every instance is equal; this one is offered for sharing.
     */
    public static final SysOmittingHistorianPathAdapter INSTANCE = new SysOmittingHistorianPathAdapter();
    private static final StandardHistorianPathAdapter STANDARD_ADAPTER = StandardHistorianPathAdapter.of(() -> "");

    @Override
    public AdaptedQualifiedPath normalize(QualifiedPath path) throws InvalidQualifiedPathException {
        // Removal is applied to the standard adapter's normalized output, not to the incoming
        // path.
        QualifiedPath alteredPath = STANDARD_ADAPTER.normalize(path).remove("sys");

        // The altered path goes first in the pair and the original second.
        return AdaptedQualifiedPath.pair(alteredPath, path);
    }
}
