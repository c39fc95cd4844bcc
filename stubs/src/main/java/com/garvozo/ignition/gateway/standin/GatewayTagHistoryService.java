// Stand-in for the host platform: the tag history service this gateway offers the gateway network,
// answered by the tag history manager a module has published. The history provider of a request is
// the "histprov" of its paths.
package com.garvozo.ignition.gateway.standin;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.historian.TagHistoryQueryInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Date;
import java.util.List;

final class GatewayTagHistoryService implements TagHistoryService {

    private final GatewayContext context;

    GatewayTagHistoryService(GatewayContext context) {
        this.context = context;
    }

    private TagHistoryManager manager() {
        TagHistoryManager manager = context.getTagHistoryManager();
        if (manager == null) {
            throw new IllegalStateException("No tag history manager is running");
        }
        return manager;
    }

    private TagHistoryQueryInterface historian(String name) {
        TagHistoryQueryInterface historian = manager().getQueryInterface(name);
        if (historian == null) {
            throw new IllegalArgumentException("No history provider '" + name + "'");
        }
        return historian;
    }

    private TagHistoryQueryInterface historian(List<QualifiedPath> paths) {
        return historian(paths.isEmpty() ? "" : paths.get(0).getPathComponent("histprov"));
    }

    @Override
    public BrowseResults<Result> browseHistoricalTags(QualifiedPath root, BrowseFilter filter) throws Exception {
        return BrowseResults.of(manager().browseHistoricalTags(root, filter));
    }

    @Override
    public List<String> getHistoricalProviders() {
        return manager().getTagHistoryProviders();
    }

    @Override
    public List<Aggregate> getAvailableAggregates(String historian) {
        return historian(historian).getAvailableAggregates();
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        return historian(paths).queryDensity(paths, start, end, queryId);
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter,
                                             String queryId) throws Exception {
        return historian(paths).queryAnnotations(paths, start, end, filter, queryId);
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController controller) {
        return historian(columns.stream().map(ColumnQueryDefinition::getPath).toList()).createQuery(columns, controller);
    }
}
