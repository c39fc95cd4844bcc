// Stand-in for the host platform: one column of a legacy history query.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;

public class ColumnQueryDefinition {

    private QualifiedPath path;
    private final Aggregate aggregate;
    private final FillMode fillMode;
    private final String columnName;

    public ColumnQueryDefinition(QualifiedPath path, Aggregate aggregate, FillMode fillMode, String columnName) {
        this.path = path;
        this.aggregate = aggregate;
        this.fillMode = fillMode;
        this.columnName = columnName;
    }

    public QualifiedPath getPath() {
        return path;
    }

    public void setPath(QualifiedPath path) {
        this.path = path;
    }

    public Aggregate getAggregate() {
        return aggregate;
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public String toString() {
        return columnName + "=" + path + (aggregate == null ? "" : "/" + aggregate.getName());
    }
}
