/*
 * Merges several executors into one stream in timestamp order. The loaders are kept in a list
 * sorted by compare: loaders with data come first, then by ascending nextTime, and the head is the
 * current loader. processData advances only the head and re-sorts, so the earliest pending value
 * across all loaders is always served next. Lifecycle calls go to every loader, and startReading
 * sorts once all of them hold their first value. create returns a lone executor unwrapped.
 */
package com.garvozo.historian.gateway.query.execution;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulates the reading and synchronization of a group of HistoryQueryExecutors.
 *
 */
public class AggregateHistoryQueryExecutor implements HistoryQueryExecutor, Comparator<HistoryQueryExecutor> {

    LinkedList<HistoryQueryExecutor> loaders = new LinkedList<>();

    List<ResultNode> nodes;

    public AggregateHistoryQueryExecutor(Collection<? extends HistoryQueryExecutor> allLoaders, List<ResultNode> nodes) {
        this.nodes = nodes;
        loaders.addAll(allLoaders);
        sort();
    }

    public static HistoryQueryExecutor create(List<HistoryQueryExecutor> executors, List<ResultNode> nodes) {
        return executors.size() == 1
               ? executors.get(0)
               : new AggregateHistoryQueryExecutor(executors, nodes);
    }

    protected HistoryQueryExecutor current() {
        return !loaders.isEmpty() ? loaders.getFirst() : null;
    }

    @Override
    public List<? extends ResultNode> getColumnNodes() {return nodes; }

    @Override
    public int getEffectiveWindowSizeMS() {
        // Smallest positive window, or Integer.MAX_VALUE if none is positive; for example, windows
        // -1, 500 and 200 give 200.
        int rate = Integer.MAX_VALUE;
        for (HistoryQueryExecutor l : loaders) {
            int w = l.getEffectiveWindowSizeMS();
            if (w > 0 && w < rate) rate = w;
        }
        return rate;
    }

    /**
     * Initializes every wrapped loader.
     */
    public void initialize() throws Exception {
        for (HistoryQueryExecutor l : loaders) l.initialize();
    }


    public void startReading() throws Exception {
        for (HistoryQueryExecutor l : loaders) {
            l.startReading();
        }
        sort();
    }

    /**
     * Called when data is no longer needed for this loader
     */
    public void endReading() {
        for (HistoryQueryExecutor l : loaders) {
            l.endReading();
        }
    }

    @Override
    public boolean hasMore() {
        // Exhausted loaders sort last, so if the head has no data, none do.
        return current() != null && current().hasMore();
    }

    /**
     * Process the next value and read a new one.
     */
    public long processData() throws Exception {
        // Requires hasMore() to be true. Re-sorting afterwards moves the head back into place by
        // its new nextTime.
        long ret = current().processData();
        sort();
        return ret;
    }

    /**
     * @return the timestamp of the next object that this loader will produce
     */
    public long nextTime() {
        return current().nextTime();
    }

    /**
     * sort the loaders based on current HistoryLoader state.
     */
    protected void sort() {
        Collections.sort(loaders, this);
    }



    public int compare(HistoryQueryExecutor o1, HistoryQueryExecutor o2){

        boolean hasMore = o1.hasMore();

        // A loader with data sorts before one without, whatever their times.
        if (hasMore != o2.hasMore()) return hasMore ? -1 : 1;

        long diff = o1.nextTime() - o2.nextTime();
        // Equal times compare as 0; Collections.sort is stable, so tied loaders keep their current
        // order.
        return diff == 0 ? 0 : diff < 0 ? -1 : 1;
    }
}
