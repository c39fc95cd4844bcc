// Stand-in for the host platform: the gateway's database connections, by name, and what their
// databases hold.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatasourceManager {

    public static final ResourceType DATABASE_CONNECTION_RESOURCE = new ResourceType("ignition", "database-connection");

    private final Map<String, Datasource> datasources = new ConcurrentHashMap<>();
    private final MetaProvider metaProvider = new MetaProvider();

    public void addDatasource(String name, String jdbcUrl) {
        datasources.put(name, new Datasource(name, jdbcUrl));
    }

    /**
     * The connection of that name, or null.
     */
    public Datasource getDatasource(String name) {
        return name == null ? null : datasources.get(name);
    }

    public MetaProvider getMetaProvider() {
        return metaProvider;
    }

    public final class MetaProvider {

        private MetaProvider() {
        }

        public List<String> getTables(String datasource, TableType type) throws SQLException {
            List<String> tables = new ArrayList<>();
            try (Connection connection = require(datasource).getConnection();
                 ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[]{jdbcType(type)})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            return tables;
        }

        public Table getTableInfo(String datasource, String table, TableType type) throws SQLException {
            List<Column> columns = new ArrayList<>();
            try (Connection connection = require(datasource).getConnection()) {
                DatabaseMetaData meta = connection.getMetaData();
                try (ResultSet rs = meta.getColumns(null, null, table, "%")) {
                    while (rs.next()) {
                        columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
                    }
                }
            }
            return new Table(table, columns);
        }

        private Datasource require(String name) throws SQLException {
            Datasource ds = getDatasource(name);
            if (ds == null) {
                throw new SQLException("No database connection named '" + name + "'");
            }
            return ds;
        }

        private static String jdbcType(TableType type) {
            return type == TableType.View ? "VIEW" : "TABLE";
        }
    }
}
