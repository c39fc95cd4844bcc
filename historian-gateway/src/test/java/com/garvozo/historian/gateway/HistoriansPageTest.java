/*
 * Starts a gateway with two Internal historians, one disabled, and checks over HTTP that the
 * historians page points to its script module, that the module is served, and that the resource
 * routes list each historian and report its health. Every request goes through get, which targets
 * the launcher's actual web port on the loopback address.
 */
package com.garvozo.historian.gateway;

import com.garvozo.ignition.gateway.standin.Launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Historians page: its shell, its module and the routes it reads.
 */
class HistoriansPageTest {

    @TempDir
    Path folder;

    /**
     * Builds a new client for each call and reads the body as a string. Because TestGateways
     * writes webPort=0, the real port can only be read back from the launcher.
     */
    private static HttpResponse<String> get(Launcher launcher, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + launcher.getWebPort() + path)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pageLoadsItsModuleWhichReadsEachHistorianWithItsStatus() throws Exception {
        try (Launcher launcher = TestGateways.start(folder, "Page", "", Map.of(
            "Local", "{\"type\": \"InternalHistorian\", \"settings\": {}}",
            "Off", "{\"type\": \"InternalHistorian\", \"enabled\": false, \"settings\": {}}"))) {
            // The providers page carries the module's script path, which is then fetched and must
            // be a System.register module.
            assertTrue(get(launcher, "/services/historian/providers").body().contains("/res/historian/js/web-ui/historian.js"));
            HttpResponse<String> module = get(launcher, "/res/historian/js/web-ui/historian.js");
            assertEquals(200, module.statusCode());
            assertTrue(module.body().contains("System.register"));

            String list = get(launcher, "/data/api/v1/resources/com.garvozo.historian/historian-provider").body();
            // Local's JSON has no enabled key, yet it is listed with enabled true.
            assertTrue(list.contains("{\"name\":\"Local\",\"type\":\"InternalHistorian\",\"enabled\":true}"), list);
            assertTrue(get(launcher, "/data/api/v1/resources/com.garvozo.historian/historian-provider/Local/status").body()
                .contains("\"healthy\":true"));
            // Off is written with enabled false, and its status reports it as unhealthy.
            assertTrue(get(launcher, "/data/api/v1/resources/com.garvozo.historian/historian-provider/Off/status").body()
                .contains("\"healthy\":false"));
        }
    }
}
