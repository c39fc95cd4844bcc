/*
 * Records what a streaming dataset writer receives: column names, rows, per-row qualities and any
 * error. Tests read these public fields after a query runs.
 */
package com.garvozo.historian.gateway.query;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects what a dataset writer gets.
 */
public class DatasetRows implements StreamingDatasetWriter {
    public String[] names;
    public final List<List<Object>> rows = new ArrayList<>();
    public final List<List<QualityCode>> qualities = new ArrayList<>();
    public Exception error;

    @Override
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean hasQualities, int expectedRows) {
        names = columnNames;
    }

    @Override
    public void write(Object[] data, QualityCode[] quality) {
        // The arrays are cloned so a caller that refills the same array cannot change rows already
        // recorded. A null quality array is kept as null.
        rows.add(Arrays.asList(data.clone()));
        qualities.add(quality == null ? null : Arrays.asList(quality.clone()));
    }

    @Override
    public void finish() {
    }

    @Override
    public void finishWithError(Exception e) {
        // Storing the exception lets a caller check after execution that no error was reported.
        error = e;
    }
}
