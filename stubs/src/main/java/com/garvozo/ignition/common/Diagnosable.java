// Stand-in for the host platform: something that reports its state into a diagnostics sample.
package com.garvozo.ignition.common;

public interface Diagnosable {

    void sampleDiagnostics(DiagnosticsSample sample);
}
