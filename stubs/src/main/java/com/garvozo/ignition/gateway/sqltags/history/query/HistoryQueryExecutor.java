// Stand-in for the host platform: reads the values of some columns of a legacy history query, in
// time order, into their result nodes.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.List;

public interface HistoryQueryExecutor {

    void initialize() throws Exception;

    List<? extends ResultNode> getColumnNodes();

    /**
     * The natural window of the data in ms, or less than 1 when there is none.
     */
    default int getEffectiveWindowSizeMS() {
        return -1;
    }

    void startReading() throws Exception;

    boolean hasMore();

    long nextTime();

    /**
     * Loads the next value into its node; gives its time.
     */
    long processData() throws Exception;

    void endReading();
}
