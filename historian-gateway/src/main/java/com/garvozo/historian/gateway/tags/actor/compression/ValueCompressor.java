package com.garvozo.historian.gateway.tags.actor.compression;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;

import java.util.List;

/**
 * ValueCompressor is a generic interface for different schemes of deadband evaluation.
 * Some compare the current value to the most recent value (a simple discrete check), while
 * others, such as slope-based compression, decide from a series of values which ones to emit.
 */
public interface ValueCompressor {

    /**
     * Interpolation mode that this compressor implements when no filtering is done.
     */
    InterpolationMode getDeadbandMode();

    /**
     * Puts the specified new value, and returns any newly emitted values (if any)
     */
    List<QualifiedValue> putValue(QualifiedValue value);

    /**
     * Flushes out the last received value with an updated timestamp, returning any emitted values.
     */
    List<QualifiedValue> flush();

}
