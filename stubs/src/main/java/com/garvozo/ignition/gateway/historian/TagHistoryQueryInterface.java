// Stand-in for the host platform: what the host asks of a tag history provider.
package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Date;
import java.util.List;

public interface TagHistoryQueryInterface {

    Results<Result> browse(QualifiedPath root, BrowseFilter filter);

    HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> definitions, QueryController controller);

    TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception;

    /**
     * None by default, for providers that keep no annotations.
     */
    default List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter,
                                              String queryId) throws Exception {
        return List.of();
    }

    /**
     * The aggregates the provider can compute; by default the built-in modes.
     */
    default List<Aggregate> getAvailableAggregates() {
        return List.of(AggregationMode.values());
    }
}
