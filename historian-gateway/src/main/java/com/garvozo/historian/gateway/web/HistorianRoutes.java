/*
 * Exposes an HTTP list route that returns the names of historical providers on a remote
 * gateway-network server. The handler validates the serverId path parameter and looks up that
 * server's TagHistoryService. If the service is available, it wraps each provider name in a
 * one-field record, which GSON serializes.
 */
package com.garvozo.historian.gateway.web;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

public final class HistorianRoutes {

    private static final Gson GSON = new GsonBuilder().create();

    /**
     * The route's search field "name" must match the record's component name, or search would not
     * find the field. Callers need READ permission.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/remote/:serverId")
            .itemListHandler(this::getRemoteHistorianProviders)
            .itemSchema(SchemaUtil.fromType(RemoteProviderNameRecord.class))
            .itemSerializer(GSON)
            .searchFields("name")
            .requirePermission(PermissionType.READ)
            .mount();
    }

    private List<RemoteProviderNameRecord> getRemoteHistorianProviders(RequestContext request, HttpServletResponse response) throws IOException {
        String serverId = request.getParameter("serverId");
        // A null or empty id sends 400. An empty list is still returned, because the handler must
        // return a value after sendError.
        if (TypeUtilities.isNullOrEmpty(serverId)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'serverId'");
            return List.of();
        }

        // A string that fromString cannot parse yields null here and is reported as 400.
        ServerId server = ServerId.fromString(serverId);
        if (server == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid serverId: " + serverId);
            return List.of();
        }

        Service<TagHistoryService> service = request.getGatewayContext()
            .getGatewayNetworkManager()
            .getServiceManager()
            .getService(server, TagHistoryService.class);

        // Any state other than Available sends 503 instead of calling into the service.
        if (service.getState() != ServiceState.Available) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Historian service is unavailable");
            return List.of();
        }

        // Each provider name becomes one record; for example, providers "A" and "B" produce
        // [{name: A}, {name: B}].
        return service.get()
            .getHistoricalProviders()
            .stream()
            .map(RemoteProviderNameRecord::new)
            .toList();
    }

    /**
     * The component name "name" is both the JSON key that GSON writes and the field that
     * searchFields refers to.
     */
    private record RemoteProviderNameRecord(String name) {}

}
