// Stand-in for the host platform: keeps, in the synced database itself, the last sync id that a
// named sync has sent.
package com.garvozo.ignition.gateway.sync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.sql.DataSource;

public class DatabaseSyncIdTracker {

    private final DataSource dataSource;
    private final String name;

    public DatabaseSyncIdTracker(DataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    /**
     * 0 until an id has been set.
     */
    public long getLastSyncId() {
        try (Connection connection = dataSource.getConnection()) {
            ensureTable(connection);
            try (PreparedStatement statement = connection.prepareStatement("SELECT lastid FROM sync_tracking WHERE name = ?")) {
                statement.setString(1, name);
                try (ResultSet rs = statement.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the last sync id of " + name, e);
        }
    }

    public void setLastSyncId(long value) {
        try (Connection connection = dataSource.getConnection()) {
            ensureTable(connection);
            try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO sync_tracking(name, lastid) VALUES(?, ?) ON CONFLICT(name) DO UPDATE SET lastid = excluded.lastid")) {
                statement.setString(1, name);
                statement.setLong(2, value);
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not store the last sync id of " + name, e);
        }
    }

    private static void ensureTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sync_tracking(name TEXT PRIMARY KEY, lastid INTEGER)");
        }
    }
}
