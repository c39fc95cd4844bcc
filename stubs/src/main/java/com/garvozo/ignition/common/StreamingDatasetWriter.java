// Stand-in for the host platform: receives a dataset row by row.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

public interface StreamingDatasetWriter {

    void initialize(String[] columnNames, Class<?>[] columnTypes, boolean hasQualities, int expectedRows);

    void write(Object[] data, QualityCode[] qualities) throws Exception;

    void finish() throws Exception;

    void finishWithError(Exception error);
}
