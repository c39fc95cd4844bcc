/*
 * Reads history for one query as a single stream, one value at a time: first the seed values, then
 * values from readNextFromSource until it returns null, then the post values. The stream always
 * holds one value ahead in nextValue. Callers must call initialize first, which reads the time
 * range. Then startReading starts the timer, lets the subclass prime its source and loads the
 * first value. After that, hasMore, nextTime and processData are looped, each processData handing
 * the held value to loadValue and advancing. endReading stops the timer, reports the count and
 * duration to the metrics and calls closeRead.
 */
package com.garvozo.historian.gateway.query.execution;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractHistoryLoader<V> implements HistoryQueryExecutor {
    private final QueryController controller;
    protected long startTime;
    protected long endTime;
    /**
     * Consumed before any source value; cleared once source reading starts, so getSeedValues
     * returns null from then on.
     */
    private List<? extends V> seedValues = null;
    /**
     * Served only after readNextFromSource has returned null.
     */
    private List<? extends V> postValues = null;
    /**
     * Walks the seed list and later the post list; null means no list is being walked.
     */
    private Iterator<? extends V> seedIterator = null;
    /**
     * Set once the source returns null, so readNextFromSource is never called again after that.
     */
    private boolean coreDone = false;
    /**
     * Lookahead value; null means no more data, so a null from the source ends reading rather than
     * being delivered.
     */
    private V nextValue = null;
    private boolean errored = false;
    private final QueryMetrics metrics;
    @Nullable
    private Timer.Context timerContext;
    /**
     * Counts every value placed in nextValue, whether seed, source or post, and is reported in
     * endReading.
     */
    private long valuesRead = 0L;

    protected AbstractHistoryLoader(QueryController controller, QueryMetrics metrics) {
        this.controller = controller;
        this.metrics = metrics;
    }

    protected String getQueryId() {
        return controller.getQueryId();
    }


    public QueryController getController() {
        return controller;
    }

    protected abstract LoggerEx getLogger();



    /**
     * @return the start time of the query range
     */
    protected long getStartTime() {
        return startTime;
    }

    protected long getEndTime() {
        return endTime;
    }

    /**
     * @return true if this query should read boundary values from the
     *         query controller
     */
    protected boolean shouldReadBoundaryValues() {
        // A negative return size counts as raw. The result is true when flag 16 is set, or when
        // the query is not raw and flag 1 is clear. For example, size 100 with no flags gives
        // true, size -1 with no flags gives false, and size -1 with flag 16 gives true.
        int retSize = getController().getQueryParameters().getReturnSize();
        boolean raw = retSize < 0;
        Flags flags = getController().getQueryParameters().getQueryFlags();

        return flags.hasFlag(16) ||
               !(raw ||
                 flags.hasFlag(1));
    }

    protected String pathToString(QualifiedPath path) {

        // Lowercased so that paths whose tag part differs only in letter case give the same
        // string; a missing tag part gives "".
        String ret = path.getPathComponent("tag");

        return ret == null ? "" : ret.toLowerCase();
    }

    /**
     * Reads the query start and end times from the controller.
     */
    public void initialize() throws Exception {
        // Times are epoch milliseconds; must run before startReading, since subclasses read them
        // through getStartTime and getEndTime.
        startTime = controller.getQueryParameters().getStartDate().getTime();
        endTime = controller.getQueryParameters().getEndDate().getTime();
    }

    protected void setErrored(DataQuality code) {
        // Only the flag is recorded, not the code; a later startReading then returns at once, so
        // hasMore stays false.
        errored = true;
    }


    public List<? extends V> getSeedValues() {
        return seedValues;
    }

    protected void setSeedValues(List<? extends V> seedValues) {
        this.seedValues = seedValues;
    }

    protected void setPostValues(List<? extends V> postValues) {
        this.postValues = postValues;
    }

    /**
     * prime internal iterators, if required.
     */
    public final void startReading() throws Exception {

        if (errored) return;

        // Started before primeRead, so the time spent priming the source is part of the measured
        // duration.
        timerContext = metrics.operationTimer().time();

        primeRead();


        // An empty seed list leaves the iterator null, so readNext goes straight to the source.
        if (seedValues != null && !seedValues.isEmpty()) {
            seedIterator = seedValues.iterator();
        }
        // Loads the first value so that hasMore and nextTime are valid as soon as startReading
        // returns.
        readNext();
    }

    /**
     * prime internal iterators, if required to read data
     */
    protected abstract void primeRead() throws Exception;

    /**
     * Called when data is no longer needed for this loader
     */
    public final void endReading() {
        nextValue = null;

        long durationNanos = 0L;
        // Null when startReading returned early or endReading already ran; the metrics are then
        // updated with a duration of 0.
        if (timerContext != null) {
            durationNanos = timerContext.stop();

            // mark that the timer is stopped
            timerContext = null;
        }

        metrics.update(valuesRead, durationNanos);

        closeRead();
    }


    /**
     * called when reading is stopped.
     */
    protected abstract void closeRead();

    public boolean hasMore() {
        return nextValue != null;
    }

    protected abstract long getTimestampFor(V value);

    public long nextTime() {
        // Long.MAX_VALUE for an exhausted loader makes it sort after every loader that still has
        // data.
        return nextValue == null
                ? Long.MAX_VALUE
                : getTimestampFor(nextValue);
    }

    public long processData() throws Exception {

        // Returns the timestamp reported by loadValue, or Long.MAX_VALUE when nothing was held; it
        // advances in both cases.
        long ret = Long.MAX_VALUE;
        if (nextValue != null) {
           ret = loadValue(nextValue);
        }
        readNext();

        return ret;
    }

    protected void readNext() throws Exception {


        // Example: seeds [a,b], a source giving c then null, and posts [d]. Calls yield a and b
        // here, c from the source, then d after the source ends. The next call finds the post
        // iterator empty and coreDone set, so nextValue becomes null. Post values after the first
        // are served by this branch.
        if (seedIterator != null && seedIterator.hasNext()) {
            nextValue = seedIterator.next();
            valuesRead++;
        } else
        if (!coreDone) {

            if (seedIterator != null && getLogger().isDebugEnabled()) getLogger().debug(String.format("(id=%s) Finished providing seed values.", controller.getQueryId()));
            seedIterator = null;
            seedValues = null;
            nextValue = readNextFromSource();
            if (nextValue == null) {
                coreDone = true;
                // With no post list, or an empty one, nextValue stays null and reading ends.
                if (postValues != null) {
                    seedIterator = postValues.iterator();
                    if (seedIterator.hasNext()) {
                        nextValue = seedIterator.next();
                        valuesRead++;
                    }
                }
            } else {
                valuesRead++;
            }
        } else {
            if (seedIterator != null && getLogger().isDebugEnabled()) getLogger().debug(String.format("(id=%s) Finished providing post values.", controller.getQueryId()));
            nextValue = null;
        }
        if (nextValue == null && getLogger().isDebugEnabled())  getLogger().debug(String.format("(id=%s) Finished loading data values.", controller.getQueryId()));
    }


    /**
     * Load the next value
     */
    protected abstract V readNextFromSource() throws Exception;

    /**
     * Give the value object to the appropriate column node for further processing.
     */
    protected abstract long loadValue(V value);
}
