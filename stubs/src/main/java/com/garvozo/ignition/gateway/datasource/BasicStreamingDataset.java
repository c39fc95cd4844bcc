// Stand-in for the host platform: a dataset that is filled by writing rows to it.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.List;

public class BasicStreamingDataset implements Dataset, StreamingDatasetWriter {

    private String[] columnNames = new String[0];
    private Class<?>[] columnTypes = new Class<?>[0];
    private final List<Object[]> rows = new ArrayList<>();
    private final List<QualityCode[]> qualities = new ArrayList<>();
    private Exception error;

    @Override
    public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean hasQualities, int expectedRows) {
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
    }

    @Override
    public void write(Object[] data, QualityCode[] rowQualities) {
        // Writers may reuse their row arrays, so each row is copied.
        rows.add(data.clone());
        qualities.add(rowQualities == null ? null : rowQualities.clone());
    }

    @Override
    public void finish() {
    }

    @Override
    public void finishWithError(Exception error) {
        this.error = error;
    }

    /**
     * The error the writing ended with, or null.
     */
    public Exception getError() {
        return error;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Class<?> getColumnType(int col) {
        return columnTypes[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }

    /**
     * The value's quality, or null when the rows were written without qualities.
     */
    public QualityCode getQualityAt(int row, int col) {
        QualityCode[] rowQualities = qualities.get(row);
        return rowQualities == null ? null : rowQualities[col];
    }
}
