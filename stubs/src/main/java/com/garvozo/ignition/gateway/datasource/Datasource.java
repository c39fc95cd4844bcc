// Stand-in for the host platform: a named database connection of the gateway, over SQLite.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.db.DBTranslator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Datasource {

    private final String name;
    private final String jdbcUrl;
    /**
     * Every connection gets this same SQLite-style translator whatever its JDBC URL, unlike the
     * platform, which picks the translator by the connection's database type.
     */
    private final DBTranslator translator = new DBTranslator();

    public Datasource(String name, String jdbcUrl) {
        this.name = name;
        this.jdbcUrl = jdbcUrl;
    }

    public String getName() {
        return name;
    }

    public SRConnection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(jdbcUrl);
        return (SRConnection) Proxy.newProxyInstance(SRConnection.class.getClassLoader(), new Class<?>[]{SRConnection.class},
            (proxy, method, args) -> {
                try {
                    return method.invoke(connection, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    /**
     * VALID when a connection opens and answers.
     */
    public DatasourceStatus getExtendedStatus() {
        try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
            return connection.isValid(5) ? DatasourceStatus.VALID : DatasourceStatus.FAULTED;
        } catch (SQLException e) {
            return DatasourceStatus.FAULTED;
        }
    }

    public DBTranslator getTranslator() {
        return translator;
    }
}
