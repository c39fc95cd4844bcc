// Stand-in for the host platform: the routes a module mounts under its path. A list route answers
// GET with {"items": [...]}, each item written by the route's serializer and filtered by the
// "search" parameter over the search fields.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.gson.Gson;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouteGroup {

    @FunctionalInterface
    public interface ItemListHandler<T> {

        List<T> handle(RequestContext request, HttpServletResponse response) throws Exception;
    }

    public static final class Route {

        private final String pattern;
        private ItemListHandler<?> handler;
        private Map<String, String> schema = Map.of();
        private Gson serializer;
        private List<String> searchFields = List.of();

        private Route(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }

        public ItemListHandler<?> getHandler() {
            return handler;
        }

        public Map<String, String> getSchema() {
            return schema;
        }

        public Gson getSerializer() {
            return serializer;
        }

        public List<String> getSearchFields() {
            return searchFields;
        }
    }

    public final class RouteBuilder {

        private final Route route;

        private RouteBuilder(String pattern) {
            route = new Route(pattern);
        }

        public <T> RouteBuilder itemListHandler(ItemListHandler<T> handler) {
            route.handler = handler;
            return this;
        }

        public RouteBuilder itemSchema(Map<String, String> schema) {
            route.schema = schema;
            return this;
        }

        public RouteBuilder itemSerializer(Gson serializer) {
            route.serializer = serializer;
            return this;
        }

        public RouteBuilder searchFields(String... fields) {
            route.searchFields = List.of(fields);
            return this;
        }

        /**
         * The permission is ignored here, so a mounted route answers any request, unlike the
         * platform's builder, which checks the permission before the route runs.
         */
        public RouteBuilder requirePermission(PermissionType permission) {
            return this;
        }

        public void mount() {
            routes.add(route);
        }
    }

    private final List<Route> routes = new CopyOnWriteArrayList<>();

    public RouteBuilder newRoute(String pattern) {
        return new RouteBuilder(pattern);
    }

    public List<Route> getRoutes() {
        return new ArrayList<>(routes);
    }
}
