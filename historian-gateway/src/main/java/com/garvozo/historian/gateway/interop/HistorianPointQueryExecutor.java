package com.garvozo.historian.gateway.interop;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.options.DataPointQueryKey;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.processor.ProcessingContext;
import com.garvozo.historian.gateway.api.query.processor.QueriedPointProcessor;
import com.garvozo.historian.gateway.query.HistorianDataColumn;
import com.garvozo.historian.gateway.types.core.util.QueryUtils;
import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared base for the point query executors, keeping the logic consistent across query types.
 *
 * @param <P> Point type
 * @param <K> Point key type
 */
public abstract class HistorianPointQueryExecutor<P extends DataPoint<?>, K extends DataPointQueryKey>
        implements HistoryQueryExecutor, QueriedPointProcessor<P, K, DataPointType> {

    /**
     * The logger for this executor.
     */
    protected static final LoggerEx log = LoggerEx.newBuilder().build("tags.history.query.HistorianPointQueryExecutor");

    /**
     * A wait slice, in milliseconds.
     */
    private static final int WAIT_SLICE = 250;

    /**
     * The time, in milliseconds, after which an operation is considered timed out.
     */
    private static final int OP_TIMEOUT = 5000;

    /**
     * Something equivalent to a clock.
     */
    private final Clock clock;

    /**
     * The query engine backing the implemented historian.
     */
    protected final QueryEngine queryEngine;

    /**
     * The query controller from the in-progress query. Can be used to access query parameters
     * or other information.
     */
    protected final QueryController controller;

    /**
     * The map of query keys to their columns. A single key may map to multiple columns.
     */
    protected final Multimap<K, HistorianDataColumn<K>> columnMap = Multimaps.synchronizedListMultimap(LinkedListMultimap.create());

    /**
     * The list of all column instances that have been registered with this executor.
     */
    protected final List<HistorianDataColumn<K>> columns = Collections.synchronizedList(new ArrayList<>());

    /**
     * Whether all columns have been initialized.
     */
    boolean initialized = false;

    /**
     * Values that need to be processed.
     */
    private final LinkedList<ColumnValue<P, K>> valueBuffer = new LinkedList<>();

    /**
     * started is set by startReading() and cleared by endReading(). finished is set by
     * onComplete() or either onError(). The error fields are only recorded.
     */
    boolean started = false;
    boolean finished = false;
    QualityCode errorQualityCode = null;
    Exception errorException = null;

    protected HistorianPointQueryExecutor(
            QueryEngine queryEngine,
            Collection<HistorianDataColumn<K>> columns,
            QueryController controller) {
        // The clock is used only for elapsed-time checks against the 250 ms wait slice and the
        // 5000 ms timeout.
        this.clock = Clock.systemUTC();
        this.queryEngine = queryEngine;
        this.controller = controller;

        // Add the provided columns both to the master list and the map
        this.columns.addAll(columns);
        // Columns that share a key are all kept under it, so each point is later delivered to
        // every one of them.
        columns.forEach(c -> this.columnMap.put(c.getColumnKey(), c));
    }

    @Override
    public void initialize() {
        // Nothing to initialize
    }

    @Override
    public List<? extends ResultNode> getColumnNodes() {
        return Collections.unmodifiableList(columns);
    }

    /**
     * started is set before the query runs, so hasMore() actually waits for results instead of
     * returning true at once.
     */
    @Override
    public void startReading() {
        started = true;

        // Do an actual historian query - cannot proceed until this is done.
        executeQuery();

        // Wait for the columns to be built
        waitForColumnInit();
    }

    /**
     * Waits in 250 ms slices until every column is built or more than 5000 ms have passed, which
     * is about 20 slices. On timeout, unbuilt columns are marked Error_TimeoutExpired and built
     * anyway, so every column is built when this returns.
     */
    protected void waitForColumnInit() {
        var start = clock.millis();
        synchronized (columns) {
            boolean timeout = false;
            while (!timeout && !columns.stream().allMatch(HistorianDataColumn::isBuilt)) {
                try {
                    this.columns.wait(WAIT_SLICE);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                timeout = isOperationTimedOut(start);
            }

            // If the timeout reached without columns being built, mark them as timed out.
            if (timeout) {
                this.columns.stream()
                        .filter(c -> !c.isBuilt())
                        .forEach(c -> {
                            log.tracef("(id=%s) Column '%s' timed out receiving init info.", controller.getQueryId(), c.getName());
                            c.setErrored(QualityCode.Error_TimeoutExpired);
                            c.buildColumn();
                        });
            }

            log.debugf("(id=%s) All columns built.", controller.getQueryId());
        }
    }

    @Override
    public void endReading() {
        log.debugf("(id=%s) End reading called.", controller.getQueryId());
        started = false;
    }

    /**
     * The comparison is strictly greater than, so exactly 5000 ms elapsed is not yet a timeout.
     */
    protected boolean isOperationTimedOut(long startMS) {
        return clock.millis() - startMS > OP_TIMEOUT;
    }

    /**
     * Returns as soon as reading stops, the query finishes, a value is buffered, or more than 5000
     * ms pass since this call began. A notifyAll from producers or from completion cuts the wait
     * short.
     */
    protected void waitForData() {
        var start = clock.millis();
        synchronized (valueBuffer) {
            var timeout = false;
            while (started && !isFinished() && !timeout && valueBuffer.isEmpty()) {
                try {
                    valueBuffer.wait(WAIT_SLICE);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                timeout = isOperationTimedOut(start);
            }
        }
    }

    protected boolean isFinished() {
        return finished;
    }

    /**
     * Returns true whenever reading has not started. Once started, it returns true only while
     * values are buffered, so a finished query, or a 5000 ms wait with an empty buffer, reads as
     * end of data.
     */
    @Override
    public boolean hasMore() {
        waitForData();
        var result = false;
        synchronized (valueBuffer) {
            result = !started || !valueBuffer.isEmpty();
        }
        return result;
    }

    @Override
    public long nextTime() {
        // Re-entering hasMore() while holding valueBuffer works because Java monitors are
        // reentrant, and its wait() releases the monitor so producers can still add values.
        long ret = -1;
        synchronized (this.valueBuffer) {
            if (!started || !hasMore()) {
                return ret;
            }

            // If the buffer has a value, utilize the next value to return the next time.
            // However, if the buffer does not have a value, hasMore must have timed out, and we're essentially
            // into end-of-data territory.
            final ColumnValue<P, K> columnValue = valueBuffer.peek();
            if (columnValue != null) {
                ret = columnValue.value().timestamp().toEpochMilli();
            }
            return ret;
        }
    }

    /**
     * Processes the next row of data.
     * @return the time of the row of data just processed, or -1 for no more rows to process.
     */
    @Override
    public long processData() {
        // The value is popped under the lock but processed outside it, so producers are not
        // blocked while the column handles it.
        ColumnValue<P, K> nextValue;
        synchronized (this.valueBuffer) {
            if (this.valueBuffer.isEmpty()) {
                log.tracef("(id=%s) End of data reached.", controller.getQueryId());
                return -1;
            } else {
                nextValue = this.valueBuffer.pop();
            }
        }

        // Easier readability for logging, has no performance implications.
        P point = nextValue.value();

        log.tracef("(id=%s) Processing value: [col=%s, value=%s, quality=%s, ts=%s]",
                controller.getQueryId(),
                nextValue.column().getName(),
                point.value(),
                point.quality(),
                point.timestamp());

        // Date carries only millisecond precision, so any finer part of the point's timestamp is
        // dropped.
        nextValue.column().processValue(new BasicQualifiedValue(
                point.value(),
                point.quality(),
                Date.from(point.timestamp())));

        return point.timestamp().toEpochMilli();
    }

    /**
     * For each column, applies the data type, the fill mode and any bad or error quality from the
     * context, then builds the column. Afterwards it wakes waitForColumnInit(). Returns true only
     * if every column ended up built.
     */
    @SuppressWarnings("unchecked")
    public boolean onInitialize(ProcessingContext<K, DataPointType> context) {
        synchronized (this.columns) {
            this.columns.forEach(column -> {

                // Holds the data type so the fill-mode fallback below can read it from inside a
                // lambda.
                AtomicReference<DataType> dataTypeRef = new AtomicReference<>();
                context.getContextValue(column.getColumnKey(), HistorianProperties.DATA_TYPE)
                        .ifPresent(dataType -> {
                            dataTypeRef.set(dataType);
                            column.getBuilder().dataType(dataType);
                            log.debugf("(id=%s) Column '%s' initialized with datatype '%s'.", controller.getQueryId(), column.getName(), dataType);
                        });
                context.getContextValue(column.getColumnKey(), TagHistoryProps.HistoricalDeadbandStyle)
                        .ifPresent(deadbandStyle -> {
                            // The fallback fill mode depends on the data type found above: LINEAR
                            // for floating point, PREV for other types, and NONE when the context
                            // gave no type.
                            FillMode fillMode = QueryUtils.ColumnMapping.interpolationToFillMode(deadbandStyle, () -> {
                                var dataType = dataTypeRef.get();
                                if (dataType == null) {
                                    return FillMode.NONE;
                                } else if (dataType.isFloatingPoint()) {
                                    return FillMode.LINEAR;
                                } else {
                                    return FillMode.PREV;
                                }
                            });
                            column.getBuilder().fillMode(fillMode);
                            log.debugf("(id=%s) Column '%s' initialized with fill mode '%s'.", controller.getQueryId(), column.getName(), fillMode);
                        });
                context.getContextValue(column.getColumnKey(), HistorianProperties.QUALITY_CODE)
                        .ifPresent(qualityCode -> {
                            // Only assign a quality code if it's Bad or Error.
                            if (qualityCode.isBadOrError()) {
                                column.getBuilder().errorCode(qualityCode);
                                log.debugf("(id=%s) Column '%s' initialized with quality code '%s'.", controller.getQueryId(), column.getName(), qualityCode);
                            }
                        });
                column.buildColumn();
            });

            // Mark the executor initialized once every column has been built.
            checkIfAllColumnsInitialized();
            // Notify anything that is waiting for the column fields to be set.
            this.columns.notifyAll();
        }

        return this.initialized;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onPointAvailable(K queryKey, P point) {
        // Points that arrive before onInitialize() has built every column are rejected.
        if (!initialized) {
            // The processor must be initialized (blocking)
            throw new IllegalStateException("Processor not initialized.");
        }

        log.tracef("(id=%s) Received point: [key=%s, value=%s, quality=%s, ts=%s]", controller.getQueryId(),queryKey, point.value(), point.quality(), point.timestamp());

        // Every column registered under the key gets its own buffered entry for the same point.
        var cols = this.columnMap.get(queryKey);
        if (cols.isEmpty()) {
            throw new IllegalStateException("No matching column(s) found for definition: " + queryKey);
        }
        synchronized (this.valueBuffer) {
            cols.forEach(c -> this.valueBuffer.add(new ColumnValue<>(c, point)));
            // Wakes a reader blocked in waitForData().
            this.valueBuffer.notifyAll();
        }

        return true;
    }

    /**
     * Marks every column for the key as errored. This method leaves the buffer and the finished
     * flag untouched.
     */
    @Override
    public void onKeyFailure(K queryKey, QualityCode failureCode) {
        if (!initialized) {
            // The processor must be initialized (blocking)
            throw new IllegalStateException("Processor not initialized.");
        }

        var cols = this.columnMap.get(queryKey);
        if (cols.isEmpty()) {
            throw new IllegalStateException("No matching column(s) found for definition: " + queryKey);
        }
        cols.forEach(c -> {
            c.setErrored(failureCode);
        });
    }

    /**
     * Ends the query, and the notify lets a waiting reader return at once instead of after the
     * 5000 ms timeout.
     */
    @Override
    public void onError(QualityCode error) {
        errorQualityCode = error;
        finished = true;
        notifyValueBuffer();
        log.debugf("(id=%s) Query finished with error: %s", controller.getQueryId(), error);
    }

    @Override
    public void onError(Exception error) {
        errorException = error;
        finished = true;
        notifyValueBuffer();
        log.errorf("(id=%s) Query finished with error.", controller.getQueryId(), error);
    }

    @Override
    public void onComplete() {
        log.debugf("(id=%s) Query finished by underlying historian.", controller.getQueryId());
        finished = true;
        notifyValueBuffer();
    }

    /**
     * notifyAll requires holding the object's monitor, hence the synchronized block.
     */
    protected void notifyValueBuffer() {
        synchronized (valueBuffer) {
            valueBuffer.notifyAll();
        }
    }

    /**
     * If every column is built, set the initialized flag to true; otherwise leave it unchanged.
     */
    private void checkIfAllColumnsInitialized() {
        synchronized (columns) {
            if (this.columns.stream().allMatch(HistorianDataColumn::isBuilt)) {
                log.debugf("(id=%s) All columns initialized.", controller.getQueryId());
                this.initialized = true;
            }
        }
    }

    /**
     * Perform some specific query operation for the given implementation
     */
    protected abstract void executeQuery();

    /**
     * A record that encapsulates a column and the value that needs to be added to it.
     *
     * @param column The column
     * @param value The DataPoint with value, quality, and timestamp.
     * @param <P> Point type
     * @param <K> Point key type
     */
    private record ColumnValue<P extends DataPoint<?>, K extends DataPointQueryKey>
            (HistorianDataColumn<K> column, P value) {}
}
