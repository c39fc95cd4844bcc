/*
 * Wraps a history result column whose real node is only created during the query: the two factory
 * methods normalize the definition's path, build a typed query key and configure a ColumnBuilder.
 * The first processValue, or an explicit buildColumn, has the builder produce the node and
 * installs it as the delegate, after which every value and error goes to it. Before the build,
 * setErrored only records the quality code on the builder, so the build then yields an errored
 * node. buildColumn and setErrored lock on the column, so a build and an error report cannot
 * interleave.
 */
package com.garvozo.historian.gateway.query;

import com.garvozo.historian.common.model.LegacyAggregateAdapter;
import com.garvozo.historian.common.model.options.AggregatedQueryKey;
import com.garvozo.historian.common.model.options.DataPointQueryKey;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.CalculatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DelegatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErroredResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.NonCalculatingResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ValueBasedResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Delegates to a {@link ResultNode} which will be built during the query lifecycle, most likely by running through
 * "raw" data.
 */
public class HistorianDataColumn<K extends DataPointQueryKey> extends DelegatingResultNode  implements ValueBasedResultNode {

    private final QueryController controller;
    private final K columnKey;

    /**
     * Created in the constructor and configured by the factory methods; it must be fully set up
     * before the first buildColumn, because the built node is cached.
     */
    private final ColumnBuilder builder;

    /**
     * Set once the delegate is installed and never cleared; it decides whether setErrored forwards
     * the code or records it on the builder.
     */
    private boolean built = false;

    /**
     * The builder takes its name back from getName(), so it matches whatever the superclass kept
     * rather than the raw argument.
     */
    private HistorianDataColumn(final QueryController controller, final K key, @Nullable final String name) {
        super(name);
        this.controller = controller;
        this.columnKey = key;

        builder = new ColumnBuilder()
            .name(getName());
    }

    public K getColumnKey() {
        return columnKey;
    }

    /**
     * The key pairs the normalized path with the adapted aggregate and the fill mode. Order
     * matters on the builder: aggregate() clears the external and raw flags, so
     * isNativeAggregate(true) must come after it to switch the column to external
     * (non-calculating) processing.
     */
    public static HistorianDataColumn<AggregatedQueryKey> createAggregated(QueryController controller,
                                                                           ColumnQueryDefinition definition,
                                                                           QualifiedPathAdapter pathAdapter,
                                                                           boolean nativeAggregate) {

        AdaptedQualifiedPath normalizedPath = pathAdapter.normalize(definition.getPath());

        HistorianDataColumn<AggregatedQueryKey> ret = new HistorianDataColumn<>(controller,
            new AggregatedQueryKey(normalizedPath, LegacyAggregateAdapter.of(definition.getAggregate()), definition.getFillMode()),
            definition.getColumnName());

        ret.getBuilder()
            .aggregate(definition.getAggregate())
            .fillMode(definition.getFillMode())
            .isNativeAggregate(nativeAggregate);

        return ret;
    }

    /**
     * The raw key holds only the normalized path, and rawData() makes the build produce a
     * non-calculating node flagged as raw.
     */
    public static HistorianDataColumn<RawQueryKey> createRaw(QueryController controller, ColumnQueryDefinition definition,
                                                             QualifiedPathAdapter pathAdapter) {

        AdaptedQualifiedPath normalizedPath = pathAdapter.normalize(definition.getPath());

        HistorianDataColumn<RawQueryKey> ret = new HistorianDataColumn<>(controller,
            new RawQueryKey(normalizedPath),
            definition.getColumnName());

        ret.getBuilder()
            .rawData();

        return ret;
    }

    public ColumnBuilder getBuilder() {
        return builder;
    }

    /**
     * Idempotent; later calls keep the delegate from the first, and the builder also returns its
     * cached node.
     */
    public synchronized void buildColumn() {
        if (!built) {
            setDelegate(builder.build(controller));
            built = true;
        }

    }

    public boolean isBuilt() {
        return built;
    }

    /**
     * Before the build, the code is only stored, and build() then yields an ErroredResultNode
     * carrying it in place of a data node.
     */
    @Override
    public synchronized void setErrored(QualityCode errorCode) {
        if (built) {
            getDelegate().setErrored(errorCode);
        } else {
            builder.errorCode(errorCode);
        }
    }

    /**
     * Building on the first value means any configuration or error recorded earlier is fixed from
     * this point on.
     */
    @Override
    public void processValue(QualifiedValue value) {
        buildColumn();
        getDelegate().processValue(value);
    }

    /**
     * The cast holds because the delegate is only ever set from ColumnBuilder.build, which returns
     * a ValueBasedResultNode.
     */
    @Override
    public ValueBasedResultNode getDelegate() {
        return (ValueBasedResultNode) super.getDelegate();
    }

    /**
     * Defaults before any setter: calculated (not external), not raw, no aggregate, DERIVED fill
     * and Float type. Each setter returns the builder for chaining.
     */
    public static class ColumnBuilder {

        private static final LoggerEx LOG = LoggerEx.newBuilder().build(ColumnBuilder.class);

        private String name;
        private boolean externalProcessing = false;
        private boolean rawData = false;
        private Aggregate aggregate = null;
        private FillMode fillMode = FillMode.DERIVED;
        private DataTypeClass dataType = DataTypeClass.Float;
        private QualityCode errorCode = null;

        /**
         * The cached result of build; once set, later build calls return it unchanged.
         */
        private ValueBasedResultNode column;

        public ColumnBuilder name(String name) {
            this.name = name;
            return this;
        }
        
        public ColumnBuilder rawData() {
            rawData = true;
            externalProcessing = true;
            return this; 
        }
        
        /**
         * A false argument leaves both flags as they were.
         */
        public ColumnBuilder isNativeAggregate(boolean value) {
            if (value) {
                externalProcessing = true;
                rawData = false;
            }
            return this;
        }

        /**
         * This clears the external and raw flags, so it must precede rawData() or
         * isNativeAggregate(true) for those to take effect.
         */
        public ColumnBuilder aggregate(Aggregate aggregate) {
            externalProcessing = false;
            rawData = false;
            this.aggregate = aggregate;
            return this;
        }

        public ColumnBuilder fillMode(FillMode mode) {
            fillMode = mode;
            return this;
        }

        public ColumnBuilder dataType(DataType type) {
            return dataTypeClass(type.getTypeClass());
        }

        public ColumnBuilder dataTypeClass(DataTypeClass typeClass) {
            this.dataType = typeClass;
            return this;
        }

        public ColumnBuilder errorCode(QualityCode errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * A recorded error code wins over everything else. Otherwise an external column becomes a
         * pass-through node and a calculated one gets an aggregation function plus an
         * interpolator.
         */
        public ValueBasedResultNode build(QueryController controller) {
            if (column != null) return column;

            if (errorCode == null) {
                if (externalProcessing) {

                    // If no function is registered for the aggregate, or it rejects the column
                    // type, the column's own type is kept; otherwise the function picks the output
                    // type.
                    AggregationFunction af = AggregationFunctionRegistry.get().getAggregate(aggregate);
                    DataTypeClass dType = af == null || !af.supportsDataType(dataType) ? dataType : af
                        .getDataType(dataType);

                    column = new NonCalculatingResultNode(name, rawData, dType);
                } else {

                    CalculatingResultNode realCol = new CalculatingResultNode(name, controller);

                    AggregationFunction af = AggregationFunctionRegistry.get().getAggregate(aggregate);
                    // An unknown aggregate returns an errored node with Bad_AggregateNotFound
                    // rather than a calculating node.
                    if (af == null) {
                        LOG.debugf("(id=%s) Aggregation function '%s' could not be found for column '%s'",
                            controller.getQueryId(), aggregate, name);

                        return new ErroredResultNode(name, dataType, QualityCode.Bad_AggregateNotFound);
                    }

                    // An aggregate that cannot handle the type is replaced by the last-value
                    // aggregate instead of failing the column.
                    if (!af.supportsDataType(dataType)) {
                        LOG.debugf(
                            "(id=%s) Aggregation function '%s' is not valid for column '%s', datatype '%s' - Will use "
                                + "latest value aggregate instead.", controller.getQueryId(), aggregate, name, dataType);
                        af = AggregationFunctionRegistry.get().getAggregate(AggregationMode.LastValue);
                    }

                    // flag 8: no interpolation
                    boolean noInterpolation = controller.getQueryParameters().getQueryFlags().hasFlag(8);

                    // Flag 8 forces discrete interpolation. Otherwise PREV fill gives discrete and
                    // any other explicit mode analog; under DERIVED a Float column is interpolated
                    // analog and every other type discretely. For example, a DERIVED Float column
                    // gets an analog interpolator.
                    Interpolator interpolator;
                    if (noInterpolation) {
                        interpolator = Interpolator.createDiscreteInterpolator();
                    } else if (fillMode != FillMode.DERIVED) {
                        interpolator = fillMode == FillMode.PREV ? Interpolator.createDiscreteInterpolator() : Interpolator
                            .createAnalogInterpolator();
                    } else {
                        interpolator =
                            dataType != DataTypeClass.Float ?
                                Interpolator.createDiscreteInterpolator() :
                                Interpolator.createAnalogInterpolator();
                    }

                    realCol.setAggregationFunction(af);
                    realCol.setInterpolator(interpolator);
                    // The node's type comes from the function; a percent aggregate, for instance,
                    // reports Float whatever the column type is.
                    realCol.setDataType(af.getDataType(dataType));

                    column = realCol;
                }
            }

            // Reached when an error code was recorded; requireNonNullElse supplies a configuration
            // error if none was.
            if (column == null) {
                column = new ErroredResultNode(
                    name,
                    dataType,
                    Objects.requireNonNullElse(
                        errorCode,
                        QualityCode.Error_Configuration.derive("Invalid column definition")));
            }

            LOG.debugf("(id=%s) [%s] Built column: %s", controller.getQueryId(), name, column);

            return column;
        }
    }

}
