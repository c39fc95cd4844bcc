/*
 * Starts a gateway with a Core historian and with launcher properties that turn on the embedded
 * QuestDB's PostgreSQL wire server on a free port. It stores 12.5 through scripting, then reads
 * the value back over JDBC using the read-only credentials the server writes to
 * pg_credentials.json. The read is retried, since the value may not be in the table yet.
 */
package com.garvozo.historian.gateway;

import com.garvozo.historian.gateway.types.core.questdb.QuestDBServer;
import com.garvozo.ignition.gateway.standin.Launcher;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The embedded QuestDB's PG wire endpoint, enabled by the launcher's settings.
 */
class QuestDbEndpointTest {

    @TempDir
    Path folder;

    @Test
    void pgWireEndpointAnswersWithAStoredValue() throws Exception {
        // Binding to port 0 lets the operating system pick a free port. The socket is closed again
        // so the gateway can bind that port itself.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (Launcher launcher = TestGateways.start(folder, "Quest",
            "historian.questdb.pgwireServerEnabled=true\nhistorian.questdb.pgwireServerPort=" + port + "\n",
            Map.of("Core", "{\"type\": \"CoreHistorian\", \"settings\": {}}"))) {
            launcher.runGatewayScript("""
                import java.util.Date as Date
                system.historian.storeDataPoints(paths=['histprov:Core:/prov:default:/tag:Pg/Value'], values=[12.5],
                    timestamps=[Date(Date().getTime() - 1000)])
                """);
            // The read-only user and password that QuestDBServer sets, as it writes them out.
            JsonObject credentials = JsonParser.parseString(
                Files.readString(QuestDBServer.getRootDirectory().resolve("pg_credentials.json"))).getAsJsonObject();
            // The PostgreSQL JDBC URL names database qdb on the chosen port. The user and password
            // are the ro_user and ro_password entries read just above.
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/qdb",
                credentials.get("ro_user").getAsString(), credentials.get("ro_password").getAsString());
                 Statement statement = connection.createStatement()) {
                // NaN marks that no row has been read yet. The loop tries at most 50 times and
                // sleeps 100 ms after each try, about 5 s in all.
                double found = Double.NaN;
                for (int i = 0; i < 50 && Double.isNaN(found); i++) {
                    try (ResultSet rs = statement.executeQuery("SELECT double_value FROM 'core.datapoints'")) {
                        if (rs.next()) {
                            // Only the first row is read, which is enough while a single value has
                            // been stored.
                            found = rs.getDouble(1);
                        }
                    }
                    Thread.sleep(100);
                }
                assertEquals(12.5, found);
            }
        }
    }
}
