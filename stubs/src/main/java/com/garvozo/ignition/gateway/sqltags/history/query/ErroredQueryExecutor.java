// Stand-in for the host platform: an executor for columns that cannot be read; each column
// answers with the error quality.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErroredResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.List;

public class ErroredQueryExecutor implements HistoryQueryExecutor {

    private final List<ResultNode> nodes;

    public ErroredQueryExecutor() {
        this(List.of(), QualityCode.Bad_NotFound);
    }

    public ErroredQueryExecutor(List<ColumnQueryDefinition> columns, QualityCode error) {
        this.nodes = columns.stream()
            .<ResultNode>map(c -> new ErroredResultNode(c.getColumnName(), DataTypeClass.Integer, error))
            .toList();
    }

    @Override
    public void initialize() {
    }

    @Override
    public List<? extends ResultNode> getColumnNodes() {
        return nodes;
    }

    @Override
    public void startReading() {
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public long nextTime() {
        return Long.MAX_VALUE;
    }

    @Override
    public long processData() {
        return Long.MAX_VALUE;
    }

    @Override
    public void endReading() {
    }
}
