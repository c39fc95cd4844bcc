// Stand-in for the host platform: the tag history service each gateway offers the gateway network.
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Date;
import java.util.List;

public interface TagHistoryService {

    BrowseResults<Result> browseHistoricalTags(QualifiedPath root, BrowseFilter filter) throws Exception;

    List<String> getHistoricalProviders();

    List<Aggregate> getAvailableAggregates(String historian);

    TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception;

    List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId)
        throws Exception;

    /**
     * Reads the columns, whose paths name the history provider of this gateway.
     */
    HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController controller);
}
