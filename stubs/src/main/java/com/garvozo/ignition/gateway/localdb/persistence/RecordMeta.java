// Stand-in for the host platform: the table a persistent record type is kept in, and its fields.
// The records are read from the internal config database, a SQLite file, by loadAll.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordMeta<R extends PersistentRecord> {

    private static final List<RecordMeta<?>> ALL = new CopyOnWriteArrayList<>();

    private final Class<R> recordClass;
    private final String tableName;
    private final List<Field<?>> fields = new ArrayList<>();
    private final List<R> records = new ArrayList<>();

    public RecordMeta(Class<R> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
        ALL.add(this);
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field<?>> getFields() {
        return fields;
    }

    void addField(Field<?> field) {
        fields.add(field);
    }

    /**
     * The records of this type the host has read.
     */
    public List<R> getRecords() {
        return records;
    }

    /**
     * Reads the rows of every known record type whose table the database has, replacing the
     * records read before.
     */
    public static void loadAll(Connection connection) throws SQLException {
        for (RecordMeta<?> meta : ALL) {
            meta.load(connection);
        }
    }

    private void load(Connection connection) throws SQLException {
        records.clear();
        try (ResultSet tables = connection.getMetaData().getTables(null, null, tableName, null)) {
            if (!tables.next()) {
                return;
            }
        }
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM \"" + tableName.replace("\"", "\"\"") + "\"")) {
            java.util.Set<String> columns = new java.util.HashSet<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnName(i).toLowerCase());
            }
            while (rs.next()) {
                R record = recordClass.getDeclaredConstructor().newInstance();
                for (Field<?> field : fields) {
                    if (columns.contains(field.getName().toLowerCase())) {
                        record.setValue(field, rs.getObject(field.getName()));
                    }
                }
                records.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot make records of " + recordClass.getName(), e);
        }
    }
}
