/*
 * A placeholder session that answers every data, source-change, metadata, reset and retire call
 * with one fixed quality code in an already-completed stage. It reports itself UNAVAILABLE, keeps
 * no observers and ignores release. The same code is also reported to diagnostics, at a severity
 * chosen from the code's level.
 */
package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A (partially) dummy implementation of DataNodeSession, that returns a preset error code on
 * all data interactions, and does nothing for any other methods.
 * This is an optional utility class, but is useful for scenarios where
 * a collector is unable to obtain a valid node session for some reason.
 */
public class ErroredNodeSession implements DataNodeSession, Diagnosable {
    /**
     * Returned unchanged by every data-handling call, so callers see the same quality for the
     * whole life of the session.
     */
    private final QualityCode errorCode;

    public ErroredNodeSession(QualityCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErroredNodeSession(String message) {
        // Derives the code from QualityCode.Error with the given message; the collector uses this
        // form when a source already has an open session.
        this(QualityCode.Error.derive(message));
    }

    @Override
    public AvailabilityStatus getAvailabilityStatus() {
        // UNAVAILABLE rather than UNSUPPORTED, so a collector may later try to recreate a real
        // node for this source.
        return AvailabilityStatus.UNAVAILABLE;
    }

    @Override
    public CompletionStage<QualityCode> processDataChange(DataPoint<?> dataPoint) {
        return CompletableFuture.completedFuture(errorCode);
    }

    @Override
    public CompletionStage<QualityCode> processSourceChange(SourceChangePoint sourceChange) {
        return CompletableFuture.completedFuture(errorCode);
    }

    @Override
    public CompletionStage<QualityCode> processMetadataChange(MetadataPoint metadata) {
        return CompletableFuture.completedFuture(errorCode);
    }

    @Override
    public CompletionStage<QualityCode> reset() {
        return CompletableFuture.completedFuture(errorCode);
    }

    @Override
    public CompletionStage<QualityCode> retireNode() {
        return CompletableFuture.completedFuture(errorCode);
    }

    @Override
    public void release() {
        // no-op
    }

    @Override
    public boolean attachObserver(NodeSessionObserver observer) {
        // No observer is ever stored, so attach and detach both return false and no status change
        // is ever sent.
        return false;
    }

    @Override
    public boolean detachObserver(NodeSessionObserver observer) {
        return false;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        // Each quality level maps to a rising severity: Good to INFO, Uncertain to WARN, Bad to
        // ERROR and Error to FATAL.
        DiagnosticsSample.DiagnosticLevel level = switch (errorCode.getLevel()) {
            case Good -> DiagnosticsSample.DiagnosticLevel.INFO;
            case Uncertain -> DiagnosticsSample.DiagnosticLevel.WARN;
            case Bad -> DiagnosticsSample.DiagnosticLevel.ERROR;
            case Error -> DiagnosticsSample.DiagnosticLevel.FATAL;
        };
        // The message text comes from the code itself, so a message given at construction shows up
        // here.
        sample.addMessage("Session State", errorCode.getDiagnosticMessage(), level);
    }
}
