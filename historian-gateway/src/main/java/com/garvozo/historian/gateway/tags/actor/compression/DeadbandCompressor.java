/*
 * Decides which incoming values to store by asking the configured deadband whether each one
 * differs from the last stored value, then overriding that answer for runs of bad quality.
 * putValue records every input in lastIn but replaces lastValue only when it emits, so each
 * comparison is made against the last stored value, not the last received one. flush re-emits the
 * last received value with a fresh timestamp, if it is good, and makes it the stored value.
 */
package com.garvozo.historian.gateway.tags.actor.compression;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Discrete compressor that emits a value whenever it passes a standard deadband check.
 */
public class DeadbandCompressor implements ValueCompressor, Diagnosable {

    private QualifiedValue lastIn;
    /**
     * Starts from a value derived from INITIAL_VALUE, so the first putValue has a non-null base
     * whose quality can be read.
     */
    private QualifiedValue lastValue = QualifiedValue.INITIAL_VALUE.derive();
    private Deadband deadband;

    public DeadbandCompressor(Deadband deadband) {
        this.deadband = deadband;
    }

    @Override
    public InterpolationMode getDeadbandMode() {
        return InterpolationMode.Discrete;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Mode", "Discrete");
        sample.addInfo("Last value", lastValue);
        deadband.sampleDiagnostics(sample);
    }

    @Override
    public List<QualifiedValue> putValue(QualifiedValue value) {
        // Recorded before the deadband check, so flush can re-emit even a value the deadband
        // dropped.
        lastIn = value;

        boolean histValChanged;

        histValChanged = deadband.hasChanged(lastValue, value).isChanged();
        // These overrides only ever turn a change into no change: for example, a bad value
        // followed by a different bad value is not stored, while a good value turning bad is
        // stored if the deadband reports a change.
        if (value.getQuality().is(QualityCode.Bad_TrialExpired) && lastValue.getQuality().is(QualityCode.Bad_TrialExpired)) {
            // still in an expired trial, nothing new to store
            histValChanged = false;
        } else if (!lastValue.getQuality().isGood() && !value.getQuality().isGood()) {
            // one bad value after another is not stored again
            histValChanged = false;
        }

        if (histValChanged) {
            lastValue = value;
            return Arrays.asList(lastValue);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<QualifiedValue> flush() {
        if (lastIn != null && lastIn.getQuality().isGood()) {
            // The flushed value becomes the new comparison base for later putValue calls.
            lastValue = BasicQualifiedValue.updateTimestamp(lastIn);
            return Arrays.asList(lastValue);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public String toString() {
        return deadband == null ? "[Invalid Deadband]" : deadband.toString();
    }
}
