// Stand-in for the host platform: drives a legacy history query and tells its executors the
// query's range and blocks.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;

public interface QueryController {

    String getQueryId();

    long getQueryStart();

    long getQueryEnd();

    /**
     * The start of the block a time falls in.
     */
    long getBlockId(long time);

    /**
     * The block length in ms; zero or less for a raw query.
     */
    long getBlockSize();

    TagHistoryQueryParams getQueryParameters();
}
