// Stand-in for the host platform: a table of values with named, typed columns.
package com.garvozo.ignition.common;

public interface Dataset {

    int getRowCount();

    int getColumnCount();

    String getColumnName(int col);

    Object getValueAt(int row, int col);
}
