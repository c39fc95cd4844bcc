// Stand-in for the host platform: one-statement helpers over a SQLite connection.
package com.garvozo.ignition.gateway.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    public static Object runScalarQuery(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public static int runUpdateQuery(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            return statement.executeUpdate(query);
        }
    }

    public static Object runPrepScalarQuery(Connection connection, String query, Object... args) throws SQLException {
        try (PreparedStatement statement = prepare(connection, query, args); ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public static int runPrepUpdateQuery(Connection connection, String query, Object... args) throws SQLException {
        try (PreparedStatement statement = prepare(connection, query, args)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String query, Object... args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            statement.setObject(i + 1, arg instanceof java.util.UUID || arg instanceof Enum<?> ? arg.toString() : arg);
        }
        return statement;
    }

    /**
     * Moves a database file with its journal and WAL files, when it exists.
     */
    public static void moveDatabaseFile(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException {
        if (to.getParent() != null) {
            java.nio.file.Files.createDirectories(to.getParent());
        }
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            java.nio.file.Path source = java.nio.file.Path.of(from + suffix);
            if (java.nio.file.Files.exists(source)) {
                java.nio.file.Files.move(source, java.nio.file.Path.of(to + suffix));
            }
        }
    }
}
