/*
 * Specializes the loader for sources whose values carry an index that picks a result column. The
 * constructor makes one DelegatingResultNode per column definition, so callers get the column list
 * before any data is read. When startReading calls primeRead, the subclass's startReadingData
 * returns one ColumnDataType per path. A real node is then built for each column and plugged into
 * its delegate. loadValue routes each value by its index, so an index is a position in the paths
 * list.
 */
package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.CalculatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DelegatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErroredResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.NonCalculatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ValueBasedResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * High level skeleton for a history query controller.  Declares each table column as a {@link DelegatingResultNode} so that
 * the mapping between table column order and controller column order is preserved.  Then
 * load history value data as a iterator of {@link IndexedQualifiedValue} objects.  Each column is represented
 * by a {@link ValueBasedResultNode}, which is either a {@link CalculatingResultNode} or {@link NonCalculatingResultNode},
 * depending on the column's definition.
 */
public abstract class AbstractHistoryQueryExecutor extends AbstractHistoryLoader<IndexedQualifiedValue> {

    /**
     * Same order as the paths given to the constructor; these are the nodes exposed to callers.
     */
    private List<DelegatingResultNode> nodes = new ArrayList<>();
    /**
     * Filled in primeRead in path order, so position i here, in nodes and in pathsToQuery is the
     * same column.
     */
    private List<ValueBasedResultNode> columns = new ArrayList<>();
    private List<ColumnQueryDefinition> pathsToQuery;

    private LoggerEx logger;
    protected AbstractHistoryQueryExecutor(QueryController controller,
                                           List<ColumnQueryDefinition> paths,
                                           LoggerEx logger,
                                           QueryMetrics metrics) {
                                           super(controller, metrics);
                                           this.logger = logger;
                                           pathsToQuery = paths;

        for (ColumnQueryDefinition def : paths) {
            nodes.add(new DelegatingResultNode(def.getColumnName()));
        }
    }

    @Override
    public LoggerEx getLogger() {
        return logger;
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        // -1 is not positive, so AggregateHistoryQueryExecutor skips it when picking the smallest
        // window.
        return -1;
    }

    /**
     * @return the list of table columns
     */
    @Override
    public List<? extends ResultNode> getColumnNodes() {
        return nodes;
    }


    @Override
    protected long getTimestampFor(IndexedQualifiedValue value) {
        return value.getTimestamp().getTime();
    }

    /**
     * Based on user requested paths, create tag column references.
     */
    @Override
    protected final void primeRead() throws Exception {


        // The returned list must be aligned by position with the paths and at least as long, or
        // get(i) below throws. A null entry marks a column whose type is unknown.
        List<ColumnDataType> colInfo = startReadingData(pathsToQuery.stream().map(ColumnQueryDefinition::getPath).collect(Collectors.toList()));

        for (int i = 0; i < pathsToQuery.size(); i++) {

           ValueBasedResultNode col = buildRealNode(i, pathsToQuery.get(i), colInfo.get(i));

            nodes.get(i).setDelegate(col);

            columns.add(col);
        }
    }

    protected abstract List<ColumnDataType> startReadingData(List<QualifiedPath> paths) throws Exception;

    /**
     * Chooses one of three node kinds. A null type or a quality that is not good gives an errored
     * node carrying that quality. A block size of 0 or less gives a non-calculating node using the
     * source type. Anything else gives a calculating node with the aggregate named by the
     * definition.
     */
    protected ValueBasedResultNode buildRealNode(int index, ColumnQueryDefinition def, ColumnDataType dtype) {
        ValueBasedResultNode ret;

        if (dtype == null || dtype.getQuality().isNotGood()) {
            ret = new ErroredResultNode(
                    def.getColumnName(),
                    DataTypeClass.Integer,
                    dtype == null ? QualityCode.Error_Configuration.derive("Column data type could not be determined.") : dtype.getQuality()
            );
        }


        else if (getController().getBlockSize() <= 0) {
            NonCalculatingResultNode c = new NonCalculatingResultNode(def.getColumnName(), true);
            c.setDataType(dtype.getType().getTypeClass());
            ret = c;

        } else {
            CalculatingResultNode realCol = new CalculatingResultNode(def.getColumnName(), getController());
            AggregationFunction af = AggregationFunctionRegistry.get().getAggregate(def.getAggregate());
            DataTypeClass dtc = dtype.getType().getTypeClass();
            boolean noInterp = getController().getQueryParameters().getQueryFlags().hasFlag(8);
            // Analog interpolation is used only for a Float column with flag 8 clear. An Integer
            // column gets discrete interpolation even without flag 8, and a Float column with flag
            // 8 set gets discrete too.
            Interpolator intrp =  noInterp || dtc != DataTypeClass.Float
                    ? Interpolator.createDiscreteInterpolator()
                    : Interpolator.createAnalogInterpolator();
            realCol.setAggregationFunction(af);
            realCol.setInterpolator(intrp);
            // The column's output type comes from the aggregate applied to the source type class,
            // so it may differ from the source type.
            realCol.setDataType(af.getDataType(dtc));
            ret = realCol;
        }

        return ret;
    }


    @Override
    protected long loadValue(IndexedQualifiedValue value) {
        // The index must be below the number of paths; the timestamp in milliseconds becomes the
        // result of processData.
        columns.get(value.index()).processValue(value);
        return value.getTimestamp().getTime();
    }


    /**
     * Pairs a column's data type with a quality. Good entries have a type and Good quality, while
     * error entries have a null type, which is why buildRealNode checks the quality before reading
     * the type.
     */
    public static class ColumnDataType {
        private DataType type;
        private QualityCode qual;

        protected ColumnDataType() {

        }
        public static ColumnDataType create(DataType type) {
            // A null type yields the same configuration error that buildRealNode uses for a null
            // entry.
            if (type == null) return ColumnDataType.error(
                    QualityCode.Error_Configuration
                            .derive("Column data type could not be determined.")
            );
            ColumnDataType ret = new ColumnDataType();
            ret.type = type;
            ret.qual = QualityCode.Good;
            return ret;
        }

        public static ColumnDataType error(QualityCode code) {
            ColumnDataType ret = new ColumnDataType();
            ret.qual = code;
            return ret;
        }

        public DataType getType() {
            return type;
        }

        public QualityCode getQuality() {
            return qual;
        }
    }
}
