// Stand-in for the host platform: the gateway's web server, on 127.0.0.1 with the JDK's HTTP
// server. It serves a module's routes under /data/<alias>/, answering a list route with
// {"items": [...]}, the module's mounted resources under /res/<alias>/, the navigation pages and
// the list and status routes of registered resource types.
package com.garvozo.ignition.gateway.standin;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WebServer {

    private final HttpServer server;
    private final GatewayContext context;

    public WebServer(GatewayContext context, int port) throws IOException {
        this.context = context;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Serves a module's routes and the resources in the folder of its class path.
     */
    public void mount(String alias, RouteGroup routes, ClassLoader resources, String resourceFolder) {
        server.createContext("/data/" + alias + "/", exchange -> serveRoute(exchange, "/data/" + alias, routes));
        if (resourceFolder != null) {
            server.createContext("/res/" + alias + "/", exchange -> {
                String path = exchange.getRequestURI().getPath().substring(("/res/" + alias + "/").length());
                try (InputStream in = path.contains("..") ? null : resources.getResourceAsStream(resourceFolder + "/" + path)) {
                    if (in == null) {
                        send(exchange, 404, "text/plain", "Not found");
                    } else {
                        String type = URLConnection.guessContentTypeFromName(path);
                        send(exchange, 200, path.endsWith(".js") ? "text/javascript" : type == null ? "application/octet-stream" : type,
                            in.readAllBytes());
                    }
                }
            });
        }
    }

    /**
     * Serves each registered resource type that has routes: GET /data/api/v1/resources/<module>/<type>
     * lists its resources ({"items": [{"name", "type", "enabled"}]}), and .../<name>/status gives
     * the resource's health checks ({"healthy", "checks": {name: message}}).
     */
    public void mountResourceRoutes(ConfigurationManager configuration, HealthCheckRegistry healthChecks) {
        String prefix = "/data/api/v1/resources/";
        server.createContext(prefix, exchange -> {
            String[] parts = exchange.getRequestURI().getPath().substring(prefix.length()).split("/");
            ResourceTypeMeta<?> meta = parts.length < 2 ? null
                : configuration.getResourceTypeMetaRegistry().get(new ResourceType(parts[0], parts[1])).orElse(null);
            if (meta == null || !meta.hasRoutes()) {
                send(exchange, 404, "text/plain", "No such resource type");
                return;
            }
            JsonObject body = new JsonObject();
            if (parts.length == 2) {
                JsonArray items = new JsonArray();
                for (DecodedResource<?> resource : configuration.getResources(meta.getResourceType())) {
                    JsonObject item = new JsonObject();
                    item.addProperty("name", resource.name());
                    item.addProperty("type", resource.config() instanceof ExtensionPointConfig<?, ?> config ? config.type() : null);
                    item.addProperty("enabled", resource.enabled());
                    items.add(item);
                }
                body.add("items", items);
            } else {
                boolean healthy = true;
                JsonObject checks = new JsonObject();
                for (var check : meta.getInstanceHealthChecks(URLDecoder.decode(parts[2], StandardCharsets.UTF_8)).entrySet()) {
                    HealthCheck.Result result = healthChecks.getNames().contains(check.getValue())
                        ? healthChecks.runHealthCheck(check.getValue()) : HealthCheck.Result.unhealthy("Not running");
                    healthy &= result.isHealthy();
                    checks.addProperty(check.getKey(), result.getMessage());
                }
                body.addProperty("healthy", healthy);
                body.add("checks", checks);
            }
            send(exchange, 200, "application/json", body.toString());
        });
    }

    /**
     * Serves each navigation page at its path: a page that loads its SystemJS module and shows it.
     * The page's loader gives a module's System.register declaration its exports and runs it; the
     * module's default export is called with the page's element.
     */
    public void mountPages(WebResourceManager webResources) {
        for (WebResourceManager.Page page : webResources.getPages()) {
            server.createContext(page.path(), exchange -> send(exchange, 200, "text/html", """
                <!DOCTYPE html>
                <html><head><meta charset="utf-8"><title>%s</title></head>
                <body><div id="page"></div>
                <script>
                window.System = {register: function (deps, declare) {
                  var exports = {};
                  declare(function (name, value) { exports[name] = value; }).execute();
                  exports['default'](document.getElementById('page'));
                }};
                </script>
                <script src="%s"></script>
                </body></html>
                """.formatted(page.title(), page.module().path())));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serveRoute(HttpExchange exchange, String prefix, RouteGroup routes) throws IOException {
        String[] asked = exchange.getRequestURI().getPath().substring(prefix.length()).split("/");
        Map<String, String> parameters = query(exchange.getRequestURI().getRawQuery());
        for (RouteGroup.Route route : routes.getRoutes()) {
            String[] pattern = route.getPattern().split("/");
            Map<String, String> pathParameters = match(pattern, asked);
            if (pathParameters != null) {
                parameters.putAll(pathParameters);
                serveList(exchange, route, parameters);
                return;
            }
        }
        send(exchange, 404, "text/plain", "No route");
    }

    private static Map<String, String> match(String[] pattern, String[] asked) {
        if (pattern.length != asked.length) {
            return null;
        }
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith(":")) {
                parameters.put(pattern[i].substring(1), URLDecoder.decode(asked[i], StandardCharsets.UTF_8));
            } else if (!pattern[i].equals(asked[i])) {
                return null;
            }
        }
        return parameters;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    private void serveList(HttpExchange exchange, RouteGroup.Route route, Map<String, String> parameters) throws IOException {
        int[] error = {0};
        String[] message = {""};
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendError") || method.getName().equals("setStatus")) {
                    error[0] = (Integer) args[0];
                    message[0] = args.length > 1 ? String.valueOf(args[1]) : "";
                    return null;
                }
                throw new UnsupportedOperationException(method.getName());
            });
        List<?> items;
        try {
            items = route.getHandler().handle(new RequestContext(context, parameters), response);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
            return;
        }
        if (error[0] >= 400) {
            send(exchange, error[0], "text/plain", message[0]);
            return;
        }
        String search = parameters.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        JsonArray array = new JsonArray();
        for (Object item : items) {
            JsonElement json = JsonParser.parseString(route.getSerializer().toJson(item));
            boolean found = search.isEmpty() || route.getSearchFields().stream().anyMatch(field ->
                json.isJsonObject() && json.getAsJsonObject().has(field)
                    && json.getAsJsonObject().get(field).getAsString().toLowerCase(Locale.ROOT).contains(search));
            if (found) {
                array.add(json);
            }
        }
        JsonObject body = new JsonObject();
        body.add("items", array);
        send(exchange, 200, "application/json", body.toString());
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
