// Stand-in for the host platform: the parameters of a legacy history query.
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.Flags;

import java.util.Date;
import java.util.List;

public interface TagHistoryQueryParams {

    List<? extends Path> getPaths();

    List<String> getAliases();

    Date getStartDate();

    Date getEndDate();

    int getReturnSize();

    Aggregate getAggregationMode();

    List<Aggregate> getColumnAggregationModes();

    ReturnFormat getReturnFormat();

    Flags getQueryFlags();
}
