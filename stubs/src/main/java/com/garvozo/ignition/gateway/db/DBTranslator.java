// Stand-in for the host platform: the SQL that differs between databases; this host's databases are
// SQLite.
package com.garvozo.ignition.gateway.db;

public class DBTranslator {

    public String getColumnQuoteChar() {
        return "\"";
    }

    /**
     * The query limited to its first rows.
     */
    public String applyLimit(String query, int limit) {
        return query + " LIMIT " + limit;
    }
}
