/*
 * Serves tag history from ordinary database tables, where a tag path names a table, a column and
 * optionally a timestamp column and an integer key column and value. createQuery groups the
 * requested paths by those table settings, builds one Query per group and combines them with
 * AggregateHistoryQueryExecutor. browse offers the datasource's tables and then a table's columns
 * as path components for building such paths. getStatus reports on the datasource and the license,
 * while density and annotation queries return nothing.
 */
package com.garvozo.historian.gateway.types.widedb;

import com.garvozo.historian.gateway.interop.TagHistoryStorageEngineBridge;
import com.garvozo.historian.gateway.legacy.TagHistoryProvider;
import com.garvozo.historian.gateway.license.HistorianLicense;
import com.garvozo.historian.gateway.query.execution.AggregateHistoryQueryExecutor;
import com.garvozo.historian.gateway.types.widedb.config.WideDbHistorianSettings;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class WideDbHistoryProvider implements TagHistoryProvider<WideDbHistorianSettings> {

    /**
     * Returned by getStatus when the datasource is missing or its extended status is not VALID.
     */
    private static final ProfileStatus DATASOURCE_UNAVAILABLE = new ProfileStatus(
        ProfileStatus.State.Errored,
        new LocalizedString("Historian.Status.DatasourceUnavailable"));

    /**
     * Returned when the datasource is usable but the license no longer allows queries.
     */
    private static final ProfileStatus DEMO_EXPIRED_RO = new ProfileStatus(
        ProfileStatus.State.Errored,
        new LocalizedString("Historian.Status.ReadOnlyDemoExpired"));

    /**
     * Names of the path components read from tag paths; COLUMN is package-visible because
     * Query.buildQuery reads it.
     */
    private static final String TABLE = "table";
    private static final String TIMESTAMP = "timestamp";
    private static final String KEY_COLUMN = "keycolumn";
    private static final String KEY_VALUE = "keyvalue";
    static final String COLUMN = "column";

    private final String name;
    private final WideDbHistorianSettings settings;
    private final String datasource;

    private final GatewayContext context;
    private final HistorianLicense license;
    private final QueryMetrics queryMetrics;

    private final LoggerEx logger;
    private final LoggerEx queryLogger;


    public WideDbHistoryProvider(GatewayContext context, String name, WideDbHistorianSettings settings) {
        this.context = context;
        this.name = name;
        this.settings = settings;
        this.datasource = settings.getDatasource();
        this.license = HistorianLicense.getOrCreate(context);

        // queryLogger is derived from this logger and handed to every Query, so query messages
        // carry the profile name as context.
        logger = LoggerEx.newBuilder().mdcContext("profile", name).build("tags.history.query.widetable");
        queryLogger = logger.createSubLogger("loader");
        queryMetrics = QueryMetrics.register(context, name);
    }

    public void startup() {
        logger.infof("Table historian '%s' started.", name);
    }

    public void shutdown() {
        logger.infof("Table historian '%s' stopped.", name);

        // Removes the bridge instance registered under this provider's name.
        TagHistoryStorageEngineBridge.removeInstance(getName());
    }

    public String getName() {
        return name;
    }

    @Override
    public WideDbHistorianSettings getSettings() {
        return settings;
    }

    /**
     * The license is checked only when the datasource is valid, so a missing datasource reports
     * unavailable even when the license has expired.
     */
    public ProfileStatus getStatus() {
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        if (ds != null && ds.getExtendedStatus() == DatasourceStatus.VALID) {
            if (!license.canQuery())
                return DEMO_EXPIRED_RO;
            else
                return ProfileStatus.RUNNING;
        } else {
            return DATASOURCE_UNAVAILABLE;
        }
    }

    /**
     * Example: paths on table A with key 1, table A with key 2 and table B give three groups and
     * three non-streaming queries. Paths that all share the same table settings give one streaming
     * query. Each group's results are a new list of its Query's column nodes, which
     * oppAgg.getResults collects for the aggregate executor.
     */
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> paths, QueryController controller) {

        OperationAggregator<ColumnQueryDefinition, QueryDetails, ResultNode> oppAgg = new OperationAggregator<>();

        // Group the paths by their query details
        oppAgg.put(paths, QueryDetails::createFrom);

        List<HistoryQueryExecutor> executors = new ArrayList<>();
        boolean stream = oppAgg.getKeys().size() == 1;  // Only stream when a single query is run

        for (AggregationSet<ColumnQueryDefinition, QueryDetails, ResultNode> as : oppAgg) {
            Query q = new Query(context, datasource, as.getKey(), as.getValues(), controller, queryLogger, queryMetrics);
            q.setStreaming(stream);

            executors.add(q);
            as.setResults(new ArrayList<>(q.getColumnNodes()));
        }

        logger.debugf("(id=%s) Created %d queries for %d paths. Query details: %s", controller.getQueryId(), executors.size(), paths.size(), oppAgg.getKeys());

        return AggregateHistoryQueryExecutor.create(executors, oppAgg.getResults());
    }



    /**
     * Get a list of results for a single browse level.
     */
    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {

        logger.debugf("Browse, root=%s", root);

        // Two levels: the tables, then the columns of a table.
        List<Result> results = new ArrayList<>();
        try {
            // A root that already has a table component lists that table's columns, each extending
            // the root with a column component and typed as tag. Otherwise the datasource's tables
            // are listed.
            if (root.hasPathComponent(TABLE)) {

                Table t = context.getDatasourceManager().getMetaProvider().getTableInfo(datasource, root.getPathComponent(TABLE), TableType.Table);
                for (Column c : t.getColumns()) {
                    BasicResult r = new BasicResult(root.extend(COLUMN, c.getName()), false);
                    r.setType("tag");
                    results.add(r);
                }

            } else {
                List<String> tables = context.getDatasourceManager().getMetaProvider().getTables(datasource, TableType.Table);
                for (String t : tables)
                    results.add(new BasicResult(root.extend(TABLE, t), true));
            }
        } catch (Exception e) {
            // Any exception is logged and returned as an error result carrying its message rather
            // than thrown to the caller.
            logger.errorf("Error browsing datasource '%s'", datasource, e);
            return Results.error(QualityCode.Error_Exception.derive(e.getMessage()));
        }

        return Results.of(results);

    }



    /**
     * Density queries are not supported, so always return null.
     */
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        return null;
    }


    /**
     * Annotations are not supported, so always return an empty list.
     */
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {
        return Collections.emptyList();
    }


    /**
     * Grouping key for createQuery: two paths share a Query only when table, timestamp column, key
     * column and key value are all equal.
     */
    public static class QueryDetails {
        private String table;
        private String tsCol;
        private String keyCol;
        private String keyVal;

        private QueryDetails(String table, String tsCol, String keyCol, String keyVal) {
            this.table = table;
            this.tsCol = tsCol;
            this.keyCol = keyCol;
            this.keyVal = keyVal;
        }

        /**
         * Missing components are requested as empty strings, which equals and hashCode then
         * compare like any other value.
         */
        protected static QueryDetails createFrom(ColumnQueryDefinition c) {
            QualifiedPath p = c.getPath();
            return new QueryDetails(
                p.getPathComponentOrElse(TABLE, ""),
                p.getPathComponentOrElse(TIMESTAMP, ""),
                p.getPathComponentOrElse(KEY_COLUMN, ""),
                p.getPathComponentOrElse(KEY_VALUE, ""));
        }

        public String getTable() {
            return table;
        }

        public String getTsCol() {
            return tsCol;
        }

        /**
         * A blank key column means no key filter, and the key value is then not used by Query.
         */
        public boolean hasKeyCol() { return !StringUtils.isBlank(keyCol); }

        public String getKeyCol() {
            return keyCol;
        }

        public String getKeyVal() {
            return keyVal;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            QueryDetails that = (QueryDetails) o;
            // Plain String.equals makes the comparison case-sensitive, so paths whose table names
            // differ only in case form separate queries.
            return table.equals(that.table) &&
                tsCol.equals(that.tsCol) &&
                keyCol.equals(that.keyCol) &&
                keyVal.equals(that.keyVal);
        }

        @Override
        public int hashCode() {
            return Objects.hash(table, tsCol, keyCol, keyVal);
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("QueryDetails{");
            sb.append("table='").append(table).append('\'');
            sb.append(", tsCol='").append(tsCol).append('\'');
            sb.append(", keyCol='").append(keyCol).append('\'');
            sb.append(", keyVal='").append(keyVal).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }



}
